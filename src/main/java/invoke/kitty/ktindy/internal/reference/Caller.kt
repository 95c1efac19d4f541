/*
 * Classifies how generated bytecode reaches a reference's target. Each constant names the phase
 * that performs the invocation or field access, plus the phases that prepare its operands. of maps
 * a method handle reference kind and a bound-receiver flag to one of these cases.
 */
package invoke.kitty.ktindy.internal.reference

import java.lang.invoke.MethodHandleInfo.REF_getField
import java.lang.invoke.MethodHandleInfo.REF_getStatic
import java.lang.invoke.MethodHandleInfo.REF_invokeInterface
import java.lang.invoke.MethodHandleInfo.REF_invokeSpecial
import java.lang.invoke.MethodHandleInfo.REF_invokeStatic
import java.lang.invoke.MethodHandleInfo.REF_invokeVirtual
import java.lang.invoke.MethodHandleInfo.REF_newInvokeSpecial
import java.lang.invoke.MethodHandleInfo.REF_putField
import java.lang.invoke.MethodHandleInfo.REF_putStatic

internal enum class Caller(
        val callPhase: CallPhase,
        vararg val preparePhases: CallPhase
) {

    CALL(INVOKE),
    CONSTRUCTOR_CALL(
            INVOKE,
            NEW
    ),
    /**
     * Bound cases load the receiver stored in the reference object and then cast it to the type
     * the target expects.
     */
    BOUND_VIRTUAL_CALL(
            INVOKE,
            BOUND_RECEIVER,
            CAST_BOUND_FOR_VIRTUAL
    ),
    BOUND_EXTENSION_CALL(
            INVOKE,
            BOUND_RECEIVER,
            CAST_BOUND_FOR_EXTENSION
    ),
    FIELD_ACCESS(FIELD),
    BOUND_FIELD_ACCESS(
            FIELD,
            BOUND_RECEIVER,
            CAST_BOUND_FOR_VIRTUAL
    );

    companion object {

        fun of(refKind: Int, receiverBound: Boolean): Caller {
            return when (refKind) {
                REF_getField, REF_putField -> if (receiverBound) BOUND_FIELD_ACCESS else FIELD_ACCESS
                // Static fields have no receiver, so a bound receiver is ignored here.
                REF_getStatic, REF_putStatic -> FIELD_ACCESS
                REF_invokeVirtual, REF_invokeSpecial, REF_invokeInterface -> if (receiverBound) BOUND_VIRTUAL_CALL else CALL
                // A static method with a bound receiver is treated as an extension, whose receiver
                // is the method's first parameter.
                REF_invokeStatic -> if (receiverBound) BOUND_EXTENSION_CALL else CALL
                // receiverBound is ignored for constructors.
                REF_newInvokeSpecial -> CONSTRUCTOR_CALL
                else -> throw IllegalStateException("Invalid refkind $refKind")
            }
        }
    }
}
