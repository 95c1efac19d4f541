/*
 * Builds KTypeDesc values from a class or a type parameter, either directly with zero flags and no
 * annotations or through a Builder block that sets flags and annotations before build. Internal
 * helpers encode a CallableReferenceKind as an integer and a CallableReferenceInfo as a dotted
 * string; KTypeParameterDesc.OfCallable passes both as bootstrap arguments.
 */
package invoke.kitty.ktindy.desc

import java.lang.constant.ClassDesc

@ExperimentalConstantDescs
fun KTypeDesc(clazz: ClassDesc, vararg arguments: KTypeProjectionDesc) = KTypeDesc(clazz, 0, arguments.toList(), emptyList())

@ExperimentalConstantDescs
inline fun KTypeDesc(clazz: ClassDesc, vararg arguments: KTypeProjectionDesc, block: KTypeDesc.Builder.() -> Unit): KTypeDesc {
    return KTypeDesc.Builder(clazz, arguments.toList()).apply(block).build()
}

@ExperimentalConstantDescs
fun KTypeDesc(typeParameter: KTypeParameterDesc): KTypeDesc = KTypeDesc(typeParameter, 0, emptyList(), emptyList())

@ExperimentalConstantDescs
inline fun KTypeDesc(typeParameter: KTypeParameterDesc, block: KTypeDesc.Builder.() -> Unit): KTypeDesc {
    return KTypeDesc.Builder(typeParameter, emptyList()).apply(block).build()
}

@ExperimentalConstantDescs
internal val CallableReferenceKind.kind: Int get() = when (this) {
    CallableReferenceKind.Property0 -> 0
    CallableReferenceKind.MutableProperty0 -> 1
    CallableReferenceKind.Property1 -> 2
    CallableReferenceKind.MutableProperty1 -> 3
    CallableReferenceKind.Property2 -> 4
    CallableReferenceKind.MutableProperty2 -> 5
    is CallableReferenceKind.Function -> 6 + arity
}

@ExperimentalConstantDescs
internal fun CallableReferenceInfo.toInfoString(): String {
    // The JVM name runs straight into the signature descriptor with no dot between them, and flags
    // are written in hex, so flags 26 gives "1a".
    return owner.descriptorString() + "." + name + "." + jvmName + jvmSignature.descriptorString() + "." + flags.toString(16)
}
