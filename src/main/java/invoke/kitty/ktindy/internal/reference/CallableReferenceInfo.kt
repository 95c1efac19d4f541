/*
 * Holds the metadata of a Kotlin callable reference and turns it into one of two results.
 * toCallableReference builds a standard library reference object chosen from kind and arity.
 * generateReferenceClass cracks the given direct method handles against the caller's lookup and
 * passes everything to the function or property reference generator, which returns a method
 * handle.
 */
package invoke.kitty.ktindy.internal.reference

import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import kotlin.jvm.internal.CallableReference
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.MutablePropertyReference0Impl
import kotlin.jvm.internal.MutablePropertyReference1Impl
import kotlin.jvm.internal.MutablePropertyReference2Impl
import kotlin.jvm.internal.PropertyReference0Impl
import kotlin.jvm.internal.PropertyReference1Impl
import kotlin.jvm.internal.PropertyReference2Impl

data class CallableReferenceInfo(
        val owner: Class<*>,
        val name: String,
        val signature: String,
        val kind: Kind,
        val arity: Int,
        val flags: Int
) {

    enum class Kind {
        FUNCTION,
        PROPERTY,
        MUTABLE_PROPERTY
    }

    fun toCallableReference(): CallableReference {
        // Functions always map to 0, and properties map to ordinal plus twice the arity. For
        // example, a mutable property (ordinal 2) with arity 1 gives 2 + 2 = 4, which selects
        // MutablePropertyReference1Impl. Any property with arity 3 or more falls through to the
        // exception.
        return when (if(kind == Kind.FUNCTION) 0 else kind.ordinal + 2 * arity) {
            0 -> FunctionReferenceImpl(arity, owner, name, signature, flags)
            1 -> PropertyReference0Impl(owner, name, signature, flags)
            2 -> MutablePropertyReference0Impl(owner, name, signature, flags)
            3 -> PropertyReference1Impl(owner, name, signature, flags)
            4 -> MutablePropertyReference1Impl(owner, name, signature, flags)
            5 -> PropertyReference2Impl(owner, name, signature, flags)
            6 -> MutablePropertyReference2Impl(owner, name, signature, flags)
            else -> throw IllegalStateException("Invalid kind and arity combination $kind")
        }
    }

    fun generateReferenceClass(
            caller: MethodHandles.Lookup,
            constructorType: MethodType,
            invocationHandle: MethodHandle,
            setterHandleForProperty: MethodHandle? = null,
            annotations: List<Annotation> = emptyList()
    ): MethodHandle {

        // A setter handle is required for mutable properties and forbidden for every other kind. A
        // mismatch throws IllegalArgumentException.
        require((kind == Kind.MUTABLE_PROPERTY) == (setterHandleForProperty != null))

        return when (kind) {
            Kind.FUNCTION -> {
                require(Function::class.java.isAssignableFrom(constructorType.returnType()))
                FunctionReferenceGenerator(
                        caller,
                        name,
                        constructorType,
                        signature,
                        arity,
                        flags,
                        owner,
                        caller.revealDirect(invocationHandle),
                        annotations
                ).generate()
            }
            Kind.PROPERTY,
            Kind.MUTABLE_PROPERTY -> {
                // revealDirect throws IllegalArgumentException if a handle is not a direct method
                // handle or is not accessible from caller.
                val invocation = caller.revealDirect(invocationHandle)
                val setter = setterHandleForProperty?.let(caller::revealDirect)

                // The kind.ordinal passed here is 1 for a read-only property and 2 for a mutable
                // one.
                PropertyReferenceGenerator(
                        caller,
                        name,
                        constructorType,
                        signature,
                        arity,
                        kind.ordinal,
                        flags,
                        owner,
                        invocation,
                        setter,
                        annotations
                ).generate()
            }
        }
    }
}
