/*
 * Builds, at runtime, a hidden JVM class that implements a given annotation interface and returns
 * a MethodHandle that produces its instances. generate() drives one ASM ClassWriter through the
 * constructor, fields and accessors, annotationType, equals, hashCode and toString, then defines
 * the bytes through the caller's Lookup. The list of values fixes everything per member:
 * constructor parameter order, field name and type, and accessor descriptor. The flags select two
 * things: whether the class is marked and strongly held (CACHED), and whether toString carries an
 * extra marker (MISSING_REFLECT).
 */
package invoke.kitty.ktindy.internal.annotation

import invoke.kitty.ktindy.internal.Handles
import invoke.kitty.ktindy.internal.OBJECT_TYPE
import invoke.kitty.ktindy.internal.STRING_TYPE
import invoke.kitty.ktindy.internal.dump
import invoke.kitty.ktindy.internal.ireturn
import invoke.kitty.ktindy.internal.internalPackageName
import invoke.kitty.ktindy.internal.hashCode
import invoke.kitty.ktindy.internal.iload
import invoke.kitty.ktindy.internal.ifNotEqual
import invoke.kitty.ktindy.internal.istore
import invoke.kitty.ktindy.internal.maxMembersForSCF
import invoke.kitty.ktindy.internal.metadata.REFLECTION_NOT_AVAILABLE
import invoke.kitty.ktindy.internal.noMetadataWrite
import invoke.kitty.ktindy.internal.primitiveOrObject
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles.Lookup
import java.lang.invoke.MethodHandles.constant
import java.lang.invoke.MethodType
import kotlin.io.path.Path
import kotlin.io.path.createParentDirectories
import kotlin.io.path.isDirectory
import kotlin.io.path.writeBytes
import kotlin.jvm.kotlin
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.Label
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type
import org.objectweb.asm.commons.InstructionAdapter

/**
 * Each instance of the generator describes one implementation class; the order of values is the
 * constructor's parameter order, and the bytecode descriptor and the MethodType built in generate
 * must agree on it.
 */
internal class AnnotationImplClassGenerator(
    private val lookup: Lookup,
    private val annotationClass: Class<*>,
    private val values: List<AnnotationValue>,
    private val flags: Int,
) {
    /**
     * The hidden class must be in the lookup class's package, so the name is that package plus
     * "annotationImpl$" and the annotation's binary name with dots turned into underscores; for
     * example, lookup package a/b and annotation com.x.Foo give a/b/annotationImpl$com_x_Foo, and
     * an empty package gives no prefix.
     */
    private val thisClass = Type.getObjectType(
        lookup.lookupClass()?.internalPackageName.orEmpty().ifEmpty { null }?.let { "$it/" }.orEmpty() +
                "annotationImpl\$" + annotationClass.name.replace('.', '_'),
    )
    private val annotationType = Type.getType(annotationClass)
    /**
     * One parameter per value in list order, for example an Int and a String member give
     * "(ILjava/lang/String;)V".
     */
    private val ctorDesc = Type.getMethodDescriptor(Type.VOID_TYPE, *values.map { it.type }.toTypedArray())

    /**
     * Emits the class, defines it as a hidden class, and returns either a constructor handle typed
     * to return the annotation interface or, with no members, a constant handle.
     */
    fun generate(): MethodHandle {
        // COMPUTE_MAXS computes only stack and local sizes, not stack map frames, which is why
        // equals writes its frames itself.
        val cw = ClassWriter(ClassWriter.COMPUTE_MAXS)
        cw.visit(
            Opcodes.V15,
            Opcodes.ACC_FINAL or Opcodes.ACC_SUPER or Opcodes.ACC_SYNTHETIC,
            thisClass.internalName,
            null,
            OBJECT_TYPE.internalName,
            arrayOf(annotationType.internalName),
        )
        if ((flags and CACHED) != 0) cw.visitAnnotation(CachedAnnotationImplMarker.DESCRIPTOR, true)
        implementConstructor(cw)
        if (values.isNotEmpty()) implementFieldsAndAccessors(cw)
        implementAnnotationType(cw)
        implementEquals(cw)
        implementHashCode(cw)
        implementToString(cw)
        if (!noMetadataWrite) writeAnnotationImplMetadata(cw)
        val bytes = cw.toByteArray()
        if (dump) {
            Path("DUMP_KTINDY_INTERNALS/${thisClass.internalName}-${bytes.hashCode()}.class").run {
                if (!parent.isDirectory()) createParentDirectories()
                writeBytes(bytes)
            }
        }
        // STRONG keeps a cached class reachable for as long as its defining loader lives; other
        // classes join the lookup class's nest and may be unloaded once unreachable.
        val option = if ((flags and CACHED) != 0) Lookup.ClassOption.STRONG else Lookup.ClassOption.NESTMATE
        val impl = lookup.defineHiddenClass(bytes, /*initialize*/ true, option).lookupClass()
        // These parameter classes must match ctorDesc one for one, or findConstructor fails to
        // find the constructor.
        val ctor = lookup.findConstructor(impl, MethodType.methodType(Void.TYPE, values.map { it.typeClass }))
        // With no members every instance is equal, so one instance is created here and the same
        // object is returned on every call.
        return if (values.isEmpty()) constant(annotationClass, ctor())
        else ctor.asType(ctor.type().changeReturnType(annotationClass))
    }

    private fun implementConstructor(cw: ClassWriter) {
        cw.visitMethod(Opcodes.ACC_PUBLIC, "<init>", ctorDesc, null, null).apply {
            visitCode()
            // ASM visitors are wrapped so the typed load, store and return helpers can be used.
            val a = this as? InstructionAdapter ?: InstructionAdapter(this)
            a.load(0, thisClass)
            a.invokespecial(OBJECT_TYPE.internalName, "<init>", "()V", /*itf*/ false)
            var varIndex = 1
            for ((ktName, name, type) in values) {
                a.load(0, thisClass)
                a.load(varIndex, type)
                // Sorts from ARRAY upward cover arrays and objects; these get a Kotlin null check
                // naming the member, and dup keeps the value for putfield, while primitives skip
                // the check.
                if (type.sort >= Type.ARRAY) {
                    a.dup()
                    a.aconst(ktName)
                    a.invokestatic(INTRINSICS, "checkNotNullParameter", "(Ljava/lang/Object;Ljava/lang/String;)V", false)
                }
                a.putfield(thisClass.internalName, name, type.descriptor)
                // Long and double take two local slots; for (Long, Int) the long is read from slot
                // 1 and the int from slot 3.
                varIndex += type.size
            }
            // A VOID_TYPE return emits a plain RETURN.
            a.areturn(Type.VOID_TYPE)
            visitMaxs(0, 0)
            visitEnd()
        }
    }

    private fun implementFieldsAndAccessors(cw: ClassWriter) {
        for ((ktName, name, type) in values) {
            // Type's toString is its descriptor, so an Int member gives "()I".
            val desc = "()$type"
            cw.visitField(Opcodes.ACC_PRIVATE or Opcodes.ACC_FINAL, name, type.descriptor, null, null)
            cw.visitMethod(Opcodes.ACC_PUBLIC or Opcodes.ACC_FINAL, name, desc, null, null).apply {
                visitCode()
                val a = this as? InstructionAdapter ?: InstructionAdapter(this)
                loadArg(a, name, type)
                a.areturn(type)
                visitMaxs(0, 0)
                visitEnd()
            }
            // bridge under the Kotlin name that delegates to the JVM-named accessor
            if (ktName != name) {
                cw.visitMethod(Opcodes.ACC_PUBLIC or Opcodes.ACC_FINAL or Opcodes.ACC_BRIDGE, ktName, desc, null, null).apply {
                    visitCode()
                    val a = this as? InstructionAdapter ?: InstructionAdapter(this)
                    a.load(0, thisClass)
                    a.invokevirtual(thisClass.internalName, name, desc, /*itf*/ false)
                    a.areturn(type)
                    visitMaxs(0, 0)
                    visitEnd()
                }
            }
        }
    }

    private fun implementAnnotationType(cw: ClassWriter) {
        cw.visitMethod(Opcodes.ACC_PUBLIC or Opcodes.ACC_FINAL, "annotationType", "()Ljava/lang/Class;", null, null).apply {
            visitCode()
            val a = this as? InstructionAdapter ?: InstructionAdapter(this)
            // Pushes the annotation's class literal as a constant.
            a.aconst(annotationType)
            a.areturn(annotationType)
            visitMaxs(0, 0)
            visitEnd()
        }
    }

    private fun implementEquals(cw: ClassWriter) {
        cw.visitMethod(Opcodes.ACC_PUBLIC or Opcodes.ACC_FINAL, "equals", "(Ljava/lang/Object;)Z", null, null).apply {
            visitCode()
            val a = this as? InstructionAdapter ?: InstructionAdapter(this)
            // With no members, any instance of the annotation type is equal; instanceof is false
            // for null, so equals(null) returns false.
            if (values.isEmpty()) {
                a.load(1, annotationType)
                a.instanceOf(annotationType)
                a.ireturn
            } else {
                val fNe = Label()
                val fEq = Label()
                a.load(0, OBJECT_TYPE) // this
                a.load(1, OBJECT_TYPE) // other
                // Identity shortcut: the same reference is equal without comparing members.
                a.ifacmpeq(fEq)
                a.load(1, OBJECT_TYPE) // other
                a.instanceOf(annotationType)
                a.ifeq(fNe)
                a.load(1, OBJECT_TYPE) // other
                a.checkcast(annotationType)
                // The cast reference replaces the argument in slot 1 so the member loop can call
                // interface accessors without casting again.
                a.store(1, OBJECT_TYPE)
                for ((_, name, type) in values) {
                    loadArg(a, name, type) // self
                    a.load(1, OBJECT_TYPE) // other
                    // The other side is read through the interface accessor under the JVM name, so
                    // comparison also works against annotation instances from other
                    // implementations.
                    a.invokeinterface(annotationType.internalName, name, "()$type")
                    a.ifNotEqual(type, fNe, true)
                }
                a.visitLabel(fEq)
                // Both targets are reached with an empty stack and the entry locals, so F_SAME
                // frames describe them.
                a.visitFrame(Opcodes.F_SAME, 0, null, 0, null)
                a.iconst(1)
                a.ireturn
                a.visitLabel(fNe)
                a.visitFrame(Opcodes.F_SAME, 0, null, 0, null)
                a.iconst(0)
                a.ireturn
            }
            visitMaxs(0, 0)
            visitEnd()
        }
    }

    private fun implementHashCode(cw: ClassWriter) {
        cw.visitMethod(Opcodes.ACC_PUBLIC or Opcodes.ACC_FINAL, "hashCode", "()I", null, null).apply {
            visitCode()
            val a = this as? InstructionAdapter ?: InstructionAdapter(this)
            if (values.isEmpty()) {
                a.iconst(0)
                a.ireturn
            } else {
                for ((i, value) in values.withIndex()) {
                    val (_, name, type) = value
                    // Follows the Annotation.hashCode rule: each member gives (127 *
                    // name.hashCode()) xor the value's hash, with the name part folded into a
                    // constant at generation time, and the results are summed.
                    a.iconst(127 * name.hashCode())
                    loadArg(a, name, type)
                    a.hashCode(type)
                    a.xor(Type.INT_TYPE)
                    // Slot 1 is the running sum; the first member starts it, and each later member
                    // adds it to its own term.
                    if (i != 0) {
                        a.iload(1)
                        a.add(Type.INT_TYPE)
                    }
                    // the last result stays on the stack for the return
                    if (i != values.lastIndex) a.istore(1)
                }
                a.ireturn
            }
            visitMaxs(0, 0)
            visitEnd()
        }
    }

    private fun implementToString(cw: ClassWriter) {
        // A null Kotlin qualified name, as for local or anonymous classes, falls back to the JVM
        // binary name.
        val annotationName = "@" + (annotationClass.kotlin.qualifiedName ?: annotationClass.name)
        cw.visitMethod(Opcodes.ACC_PUBLIC or Opcodes.ACC_FINAL, "toString", "()Ljava/lang/String;", null, null).apply {
            visitCode()
            val a = this as? InstructionAdapter ?: InstructionAdapter(this)
            // The member count picks the code shape: a constant string for none, an indy string
            // concatenation up to maxMembersForSCF members, and a StringBuilder chain beyond that.
            when (values.size) {
                0 -> {
                    a.aconst(if ((flags and MISSING_REFLECT) != 0) "$annotationName$REFLECTION_NOT_AVAILABLE" else annotationName)
                    a.areturn(OBJECT_TYPE)
                }
                in 1..maxMembersForSCF -> a.toStringWithStringConcatFactory(annotationName)
                else -> a.toStringWithStringBuilder(annotationName)
            }
            visitMaxs(0, 0)
            visitEnd()
        }
    }

    /**
     * Pushes this instance's field value for the member; the local variable slots are not used.
     */
    private fun loadArg(a: InstructionAdapter, name: String, type: Type) {
        a.load(0, thisClass)
        a.getfield(thisClass.internalName, name, type.descriptor)
    }

    private fun InstructionAdapter.toStringWithStringConcatFactory(annotationName: String) {
        val recipe = StringBuilder(annotationName).append('(')
        val methodType = StringBuilder().append('(')
        for ((i, value) in values.withIndex()) {
            val (ktName, name, type) = value
            recipe.append(ktName).append("=\u0001")
            if (i != values.lastIndex) recipe.append(", ")
            // Arrays are turned into Strings before the call, so their slot in the indy signature
            // is String.
            methodType.append(if (type.sort == Type.ARRAY) STRING_TYPE else type)
            loadArg(this, name, type)
            if (type.sort == Type.ARRAY) {
                arrayToString(this, type)
            }
        }
        recipe.append(')')
        if (flags and MISSING_REFLECT != 0) recipe.append(REFLECTION_NOT_AVAILABLE)
        methodType.append(')').append(STRING_TYPE)
        // The recipe is passed as the bootstrap's constant argument; the call type lists one slot
        // per member, for example "(ILjava/lang/String;)Ljava/lang/String;".
        invokedynamic(
            "makeConcatWithConstants",
            methodType.toString(),
            Handles.STRING_CONCAT_FACTORY,
            arrayOf(recipe.toString()),
        )
        areturn(OBJECT_TYPE)
    }

    private fun InstructionAdapter.toStringWithStringBuilder(annotationName: String) {
        val sbType = Type.getType(StringBuilder::class.java)
        val sbInternalName = sbType.internalName
        // dup leaves one builder reference for the constructor and one on the stack; each append
        // returns the builder, so it stays on the stack until the final toString.
        anew(sbType)
        dup()
        aconst("$annotationName(")
        invokespecial(sbInternalName, "<init>", "(Ljava/lang/String;)V", /*itf*/ false)
        for ((i, value) in values.withIndex()) {
            val (ktName, name, type) = value
            aconst("$ktName=")
            appendToStringBuilder(this, sbInternalName, STRING_TYPE)
            loadArg(this, name, type)
            if (type.sort == Type.ARRAY) {
                arrayToString(this, type)
            }
            // The converted array is already a String, so it needs the String overload and not the
            // array type.
            val appendType = if (type.sort == Type.ARRAY) STRING_TYPE else type
            appendToStringBuilder(this, sbInternalName, appendType)
            if (i != values.lastIndex) {
                aconst(", ")
                appendToStringBuilder(this, sbInternalName, STRING_TYPE)
            }
        }
        aconst(")")
        appendToStringBuilder(this, sbInternalName, STRING_TYPE)
        if ((flags and MISSING_REFLECT) != 0) {
            aconst(REFLECTION_NOT_AVAILABLE)
            appendToStringBuilder(this, sbInternalName, STRING_TYPE)
        }
        invokevirtual(sbInternalName, "toString", "()Ljava/lang/String;", /*itf*/ false)
        areturn(OBJECT_TYPE)
    }

    internal companion object {
        /**
         * Internal name of Kotlin's runtime class used for the constructor's non-null parameter
         * checks.
         */
        const val INTRINSICS = "kotlin/jvm/internal/Intrinsics"

        /**
         * Bit flags for the flags parameter; they may be combined, so CACHED with MISSING_REFLECT
         * is 3.
         */
        const val CACHED = 1

        const val MISSING_REFLECT = 1 shl 1

        /**
         * Converts the array on the stack into a String in place, using the array's own Type to
         * pick the library method.
         */
        private fun arrayToString(a: InstructionAdapter, type: Type) {
            // Arrays of two or more dimensions use deepToString(Object[]) so that nested arrays
            // print their contents; one-dimensional arrays use the toString overload for their
            // element type as mapped by primitiveOrObject.
            val deepArray = type.dimensions >= 2
            val elementType = if (deepArray) OBJECT_TYPE else primitiveOrObject(type.elementType)
            a.invokestatic(
                "java/util/Arrays",
                if (deepArray) "deepToString" else "toString",
                "([$elementType)Ljava/lang/String;",
                /*itf*/ false,
            )
        }

        private fun appendToStringBuilder(a: InstructionAdapter, stringBuilderName: String, type: Type) {
            // String gets its own append overload; byte and short have none and go as int; other
            // types use the overload chosen by primitiveOrObject.
            val desc = when (type) {
                STRING_TYPE -> "Ljava/lang/String;"
                Type.BYTE_TYPE, Type.SHORT_TYPE -> "I"
                else -> primitiveOrObject(type).descriptor
            }
            a.invokevirtual(stringBuilderName, "append", "($desc)Ljava/lang/StringBuilder;", /*itf*/ false)
        }
    }
}
