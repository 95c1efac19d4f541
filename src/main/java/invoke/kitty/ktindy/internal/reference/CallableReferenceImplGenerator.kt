/*
 * Builds and defines hidden classes that implement callable references for a caller class, leaving
 * supertypes and method bodies to subclasses. A subclass declares its supertypes and calls
 * generateBase with a constructor body. It then adds its methods, using generateCall to emit a
 * forwarding body that loads and converts arguments and runs the caller's phases, and passes the
 * writer to defineClass. defineClass loads the bytes as a hidden nestmate of the caller and turns
 * its constructor into a factory handle shaped like factoryMethodType. Whether the factory takes a
 * parameter decides the constructor descriptor in both generateBase and defineClass, so the two
 * must agree.
 */
package invoke.kitty.ktindy.internal.reference

import invoke.kitty.ktindy.internal.convertIfNeeded
import invoke.kitty.ktindy.internal.dump
import invoke.kitty.ktindy.internal.getInternalName
import invoke.kitty.ktindy.internal.nullConst
import invoke.kitty.ktindy.internal.OBJECT_TYPE
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandleInfo
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodHandles.constant
import java.lang.invoke.MethodType
import java.lang.invoke.MethodType.methodType
import java.lang.reflect.Array
import java.lang.reflect.Modifier
import java.nio.file.Files
import java.nio.file.Paths
import kotlin.io.path.createParentDirectories
import org.objectweb.asm.AnnotationVisitor
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes.ACC_FINAL
import org.objectweb.asm.Opcodes.ACC_PUBLIC
import org.objectweb.asm.Opcodes.ACC_SUPER
import org.objectweb.asm.Opcodes.V16
import org.objectweb.asm.Type
import org.objectweb.asm.Type.getObjectType
import org.objectweb.asm.Type.getType
import org.objectweb.asm.commons.InstructionAdapter

internal abstract class CallableReferenceImplGenerator(
    val caller: MethodHandles.Lookup,
    val name: String,
    val defaultArgumentCount: Int,
    val factoryMethodType: MethodType,
    val annotations: List<Annotation>
) {
    /**
     * Any factory parameter is taken as the bound receiver, which the constructor receives as a
     * single Object.
     */
    protected val hasBoundReceiver: Boolean = factoryMethodType.parameterCount() != 0
    /**
     * For a caller com/x/Foo and name "bar" this gives com/x/Foo$$CallableReference$bar.
     */
    val thisClass: Type = getObjectType(caller.lookupClass().getInternalName() + "\$\$CallableReference\$" + name)

    abstract val superClass: Type
    open val superInterfaces: List<Type> = emptyList()
    abstract fun generate(): MethodHandle

    // generate a base class that implements the ctor
    protected fun generateBase(genCtor: InstructionAdapter.() -> Unit): ClassWriter {
        // Only max stack and locals are computed, not frames, so the zeros passed to visitMaxs are
        // ignored.
        val cw = ClassWriter(ClassWriter.COMPUTE_MAXS)
        cw.visit(
            V16,
            ACC_SUPER or ACC_FINAL,
            this.thisClass.internalName,
            null,
            this.superClass.internalName,
            this.superInterfaces.map { it.internalName }.toTypedArray()
        )

        // This descriptor must match WITH_RCV_CTOR or WITHOUT_RCV_CTOR, which defineClass uses to
        // find the constructor.
        cw.visitMethod(
            ACC_PUBLIC,
            "<init>",
            if (this.hasBoundReceiver) {
                "(Ljava/lang/Object;)V"
            } else {
                "()V"
            },
            null,
            null
        ).let {
            with(it as? InstructionAdapter ?: InstructionAdapter(it)) {
                visitCode()
                genCtor()
                visitMaxs(0, 0)
                visitEnd()
            }
        }

        // Passing true for visible makes each copied annotation visible at run time through
        // reflection.
        for (annotation in annotations) {
            val av = cw.visitAnnotation(annotation.annotationClass.java.descriptorString(), true)
            this.generateAnnotation(av, annotation)
        }

        return cw
    }

    protected fun generateAnnotation(av: AnnotationVisitor, annotation: Annotation) {
        val clazz = annotation.annotationClass.java
        for (method in clazz.declaredMethods) {
            if (Modifier.isStatic(method.modifiers)) continue

            val defaultValue = method.defaultValue
            val value = method.invoke(annotation)
            // A member whose value equals its default is left out, so readers fall back to the
            // default.
            if (value == defaultValue) continue

            if (method.returnType.isArray) {
                val av2 = av.visitArray(method.name)
                for (i in 0 until Array.getLength(value)) {
                    // Array elements are written with an empty name, since elements of an array
                    // value carry no member name.
                    generateValue(av2, "", method.returnType.componentType, Array.get(value, i))
                }
                av2.visitEnd()
            } else generateValue(av, method.name, method.returnType, value)
        }
        av.visitEnd()
    }

    // Writes one member value, or one array element, of the given member type.
    private fun generateValue(av: AnnotationVisitor, name: String, type: Class<*>, value: Any) {
        if (Annotation::class.java.isAssignableFrom(type)) {
            val nested = av.visitAnnotation(
                name,
                type.descriptorString(),
            )
            // The recursive call also ends the nested visitor.
            this.generateAnnotation(nested, value as Annotation)
        } else if (type.isEnum) {
            av.visitEnum(name, type.descriptorString(), (value as Enum<*>).name)
        } else {
            // ASM expects a Type rather than a Class for class literals; primitives and strings
            // pass through unchanged.
            av.visit(
                name,
                if (value is Class<*>) getType(value) else value
            )
        }
    }

    // define a hidden class from the ClassWriter
    protected fun defineClass(cw: ClassWriter): MethodHandle {
        cw.visitEnd()
        val bytes = cw.toByteArray()
        if (dump) {
            // This is the array's identity hash code, not a hash of its contents.
            val path = Paths.get("DUMP_CLASS_FILES/${this.thisClass.internalName}-${bytes.hashCode()}.class")
            path.createParentDirectories()
            Files.write(path, bytes)
        }
        // Passing true initializes the class now, and NESTMATE lets it reach private members of
        // the caller's nest.
        val lookup = caller.defineHiddenClass(bytes, true, MethodHandles.Lookup.ClassOption.NESTMATE)

        val ctor = lookup.findConstructor(
            lookup.lookupClass(),
            if (hasBoundReceiver) {
                WITH_RCV_CTOR
            } else {
                WITHOUT_RCV_CTOR
            }
        )

        return if (hasBoundReceiver) {
            // With a bound receiver, each call of the factory builds a new instance from the
            // receiver it is given.
            ctor.asType(factoryMethodType)
        } else {
            // Without one, the constructor runs once here, and the returned handle hands back that
            // single instance on every call.
            constant(factoryMethodType.returnType(), ctor.invoke())
        }
    }

    protected fun MethodVisitor.generateCall(
        returnType: Type,
        caller: Caller,
        target: MethodHandleInfo,
    ) {
        visitCode()
        with(this as? InstructionAdapter ?: InstructionAdapter(this)) {
            // Prepare phases run before any argument is loaded and are told whether defaults are
            // in use.
            for (phase in caller.preparePhases) phase.call(this, target, defaultArgumentCount != 0)

            val mt = target.methodType
            // With four target parameters and two defaults, count is 2, so parameters 2 and 3 get
            // placeholders and the mask becomes 0b1100, which is 12.
            val count = mt.parameterCount() - defaultArgumentCount
            // An unbound receiver (odd reference kinds take one) arrives as the first argument and
            // is cast to the declaring class. A bound extension receiver already stands for
            // parameter 0.
            val receiverSlots = if (target.referenceKind % 2 == 1 && (caller == Caller.CALL || caller == Caller.FIELD_ACCESS)) 1 else 0
            if (receiverSlots != 0) {
                load(1, OBJECT_TYPE)
                CAST_BOUND_FOR_VIRTUAL.call(this, target, defaultArgumentCount != 0)
            }
            val first = if (caller == Caller.BOUND_EXTENSION_CALL) 1 else 0
            // For a bound extension with parameters (R, A, B), A and B load from slots 1 and 2.
            // For an unbound virtual target with parameters (A, B), the receiver takes slot 1, so
            // A and B come from slots 2 and 3.
            for (i in first until count) {
                val type = mt.parameterType(i)
                // Slot 0 holds this, so argument i is in slot i + 1 after the receiver. Each arrives
                // as Object and is converted to the parameter type.
                load(i + 1 + receiverSlots - first, OBJECT_TYPE)
                convertIfNeeded(OBJECT_TYPE, getType(type))
            }

            var defaultMask = 0
            for (i in count until count + defaultArgumentCount) {
                defaultMask = defaultMask or (1 shl i)
                val type = getType(mt.parameterType(i))
                // Each defaulted parameter gets a placeholder of its own type from nullConst.
                nullConst(type)
            }

            if (defaultArgumentCount != 0) {
                // When defaults are in use, the mask and a null go on as two trailing arguments
                // after the parameters.
                iconst(defaultMask)
                aconst(null)
            }

            // The caller's call phase emits the actual invocation of the target.
            caller.callPhase.call(this, target, defaultArgumentCount != 0)

            // Converts the target's return value to the generated method's return type; a
            // constructor leaves the new instance.
            convertIfNeeded(getType(if (caller == Caller.CONSTRUCTOR_CALL) target.declaringClass else mt.returnType()), returnType)
            areturn(returnType)
        }

        visitMaxs(0, 0)
        visitEnd()
    }

    companion object {
        /**
         * These constructor types are the descriptors written in generateBase, expressed as
         * MethodTypes.
         */
        val WITH_RCV_CTOR: MethodType = methodType(Void.TYPE, Any::class.java)
        val WITHOUT_RCV_CTOR: MethodType = methodType(Void.TYPE)
    }
}
