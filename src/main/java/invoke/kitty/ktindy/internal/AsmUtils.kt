package invoke.kitty.ktindy.internal

import java.lang.invoke.MethodType
import org.objectweb.asm.Handle
import org.objectweb.asm.Label
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type
import org.objectweb.asm.commons.InstructionAdapter

@JvmField
val OBJECT_TYPE: Type = Type.getType(Any::class.java)

@JvmField
val STRING_TYPE: Type = Type.getType(String::class.java)

object Handles {
    @JvmField
    val STRING_CONCAT_FACTORY = Handle(
        Opcodes.H_INVOKESTATIC,
        "java/lang/invoke/StringConcatFactory",
        "makeConcatWithConstants",
        "(Ljava/lang/invoke/MethodHandles\$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;Ljava/lang/String;[Ljava/lang/Object;)Ljava/lang/invoke/CallSite;",
        /*itf*/ false,
    )
}

// Read as a statement, `a.ireturn` emits the return of the int on the stack.
val InstructionAdapter.ireturn: Unit get() = areturn(Type.INT_TYPE)

fun InstructionAdapter.iload(index: Int) = load(index, Type.INT_TYPE)

fun InstructionAdapter.istore(index: Int) = store(index, Type.INT_TYPE)

private fun isPrimitive(type: Type) = type.sort in Type.BOOLEAN..Type.DOUBLE

/**
 * Primitives keep their own type and every reference becomes Object, as overloads such as
 * Arrays.toString are declared.
 */
fun primitiveOrObject(type: Type): Type = if (isPrimitive(type)) type else OBJECT_TYPE

fun getBoxedType(type: Type): Type = Type.getObjectType("java/lang/" + when (type.sort) {
    Type.VOID -> "Void"
    Type.BOOLEAN -> "Boolean"
    Type.CHAR -> "Character"
    Type.BYTE -> "Byte"
    Type.SHORT -> "Short"
    Type.INT -> "Integer"
    Type.FLOAT -> "Float"
    Type.LONG -> "Long"
    Type.DOUBLE -> "Double"
    else -> return type
})

fun Class<*>.getInternalName(): String = Type.getInternalName(this)

// The package with '/' separators, empty for the unnamed package.
val Class<*>.internalPackageName: String get() = packageName.replace('.', '/')

/**
 * Replaces the hash of the member value on the stack with the one Annotation.hashCode uses: the
 * wrapper's hash for a primitive, Arrays.hashCode for an array and hashCode() for anything else.
 */
fun InstructionAdapter.hashCode(type: Type) = when {
    isPrimitive(type) -> invokestatic(getBoxedType(type).internalName, "hashCode", "($type)I", /*itf*/ false)
    type.sort == Type.ARRAY -> invokestatic("java/util/Arrays", "hashCode", "([${primitiveOrObject(type.elementType)})I", /*itf*/ false)
    else -> invokevirtual(OBJECT_TYPE.internalName, "hashCode", "()I", /*itf*/ false)
}

/**
 * Pops two values of [type] and jumps to [label] when they differ. With [byEquals] they compare as
 * Annotation.equals defines it (Float.equals and Double.equals for floating point, Arrays.equals
 * for arrays, equals() for objects); without it floating point compares by value and references
 * by identity.
 */
fun InstructionAdapter.ifNotEqual(type: Type, label: Label, byEquals: Boolean) {
    when (type.sort) {
        Type.BOOLEAN, Type.CHAR, Type.BYTE, Type.SHORT, Type.INT -> ificmpne(label)
        Type.LONG, Type.FLOAT, Type.DOUBLE -> {
            // Float.compare and Double.compare answer 0 exactly where equals answers true.
            if (type == Type.LONG_TYPE) lcmp()
            else if (byEquals) invokestatic(getBoxedType(type).internalName, "compare", "($type$type)I", /*itf*/ false)
            else cmpl(type)
            ifne(label)
        }
        else -> if (!byEquals) ifacmpne(label) else {
            if (type.sort == Type.ARRAY) {
                val array = "[${primitiveOrObject(type.elementType)}"
                invokestatic("java/util/Arrays", "equals", "($array$array)Z", /*itf*/ false)
            } else invokevirtual(OBJECT_TYPE.internalName, "equals", "(Ljava/lang/Object;)Z", /*itf*/ false)
            ifeq(label)
        }
    }
}

// Pushes the zero value of the type: 0 for a primitive, null for a reference.
fun InstructionAdapter.nullConst(type: Type) = when (type.sort) {
    Type.LONG -> lconst(0)
    Type.FLOAT -> fconst(0f)
    Type.DOUBLE -> dconst(0.0)
    in Type.BOOLEAN..Type.INT -> iconst(0)
    else -> aconst(null)
}

// Turns the Object on the stack into the type: a wrapper is unboxed, a reference is cast.
fun unboxOrCast(mv: InstructionAdapter, type: Type) {
    if (isPrimitive(type)) {
        val boxed = getBoxedType(type).internalName
        mv.checkcast(Type.getObjectType(boxed))
        mv.invokevirtual(boxed, "${type.className}Value", "()$type", /*itf*/ false)
    } else if (type != OBJECT_TYPE) mv.checkcast(type)
}

/**
 * Converts the value on the stack from one type to another: into void it is dropped, out of void
 * comes Unit, primitives are boxed into references and unboxed out of them.
 */
fun InstructionAdapter.convertIfNeeded(from: Type, to: Type) {
    when {
        from == to -> {}
        to.sort == Type.VOID -> if (from.size == 2) pop2() else pop()
        from.sort == Type.VOID -> getstatic("kotlin/Unit", "INSTANCE", "Lkotlin/Unit;")
        isPrimitive(from) && isPrimitive(to) -> cast(from, to)
        isPrimitive(from) -> {
            val boxed = getBoxedType(from)
            invokestatic(boxed.internalName, "valueOf", "($from)$boxed", /*itf*/ false)
        }
        else -> unboxOrCast(this, to)
    }
}

/**
 * The Class of an ASM type, loaded without initialising it; a null loader means the system one.
 */
fun toClass(type: Type, classLoader: ClassLoader?): Class<*> =
    MethodType.fromMethodDescriptorString("()$type", classLoader).returnType()
