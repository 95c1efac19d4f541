/*
 * Turns a callable-reference bootstrap argument into a `CallableReferenceInfo` by finding the
 * owner class and JVM-style signature, then unpacking arity, kind and flags from one int. A String
 * ref takes both pieces from `name`. A MethodHandle ref is cracked with `revealDirect`, and its
 * signature is built from the reference kind, so field access becomes a synthetic getter
 * signature.
 */
package invoke.kitty.ktindy.internal.reference

import java.lang.constant.ClassDesc
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandleInfo.REF_getField
import java.lang.invoke.MethodHandleInfo.REF_getStatic
import java.lang.invoke.MethodHandleInfo.REF_invokeInterface
import java.lang.invoke.MethodHandleInfo.REF_invokeSpecial
import java.lang.invoke.MethodHandleInfo.REF_invokeStatic
import java.lang.invoke.MethodHandleInfo.REF_invokeVirtual
import java.lang.invoke.MethodHandleInfo.REF_newInvokeSpecial
import java.lang.invoke.MethodHandleInfo.REF_putField
import java.lang.invoke.MethodHandleInfo.REF_putStatic
import java.lang.invoke.MethodHandles.Lookup

internal fun resolveCallableReference(caller: Lookup, data: Int, ref: Any, name: String): CallableReferenceInfo {
    val ownerClass: Class<*>
    val signature: String
    when (ref) {
        is String -> {
            // For a String ref, `name` itself carries both parts around a '.': the class
            // descriptor first, then the signature. With no '.', `values[1]` throws.
            val values = name.split('.')
            ownerClass = ClassDesc.ofDescriptor(values[0]).resolveConstantDesc(caller) as Class<*>
            signature = values[1]
        }

        is MethodHandle -> {
            val direct = caller.revealDirect(ref)
            ownerClass = direct.declaringClass
            signature = when (direct.referenceKind) {
                REF_getField, REF_getStatic, REF_putField, REF_putStatic -> {
                    val getterName = direct.name.replaceFirstChar { it.titlecaseChar() }
                    // REF_getField and REF_getStatic sort below REF_putField. Getters therefore
                    // take the field type from the return type, and setters take it from their
                    // first parameter, since `getMethodType` leaves out the receiver.
                    val arg = if (direct.referenceKind < REF_putField) direct.methodType.returnType() else direct.methodType.parameterType(0)
                    "get$getterName()${arg.descriptorString()}"
                }

                REF_invokeVirtual, REF_invokeStatic, REF_invokeSpecial, REF_invokeInterface -> {
                    direct.name + direct.methodType.descriptorString()
                }

                REF_newInvokeSpecial -> {
                    "<init>" + direct.methodType.descriptorString()
                }

                else -> error("Invalid method handle ${ref}")

            }
        }

        else -> error("Invalid ref ${ref}")
    }

    // Bits 0-7 hold arity, bits 8-15 hold kind and the rest hold flags. For example, 0x00050201
    // gives arity 1, kind 2 and flags 5.
    val arity = data and 0xff
    // `kind` indexes `Kind.entries` directly, so a value past the last entry throws.
    val kind = (data and 0xff00) shr 8
    val flags = data ushr 16
    return CallableReferenceInfo(
        ownerClass,
        name,
        signature,
        CallableReferenceInfo.Kind.entries[kind],
        arity,
        flags
    )
}
