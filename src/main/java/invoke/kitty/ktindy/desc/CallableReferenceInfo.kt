/*
 * Holds what describes a callable reference as constant descriptors: its kind, owner class, names,
 * JVM signature and flag bits.
 */
package invoke.kitty.ktindy.desc

import java.lang.constant.ClassDesc
import java.lang.constant.MethodTypeDesc

@ExperimentalConstantDescs
data class CallableReferenceInfo(
    val kind: CallableReferenceKind,
    val owner: ClassDesc,
    val name: String,
    val jvmName: String,
    val jvmSignature: MethodTypeDesc,
    val flags: Int,
) {

    companion object {
        const val TOP_LEVEL = 1
    }
}
