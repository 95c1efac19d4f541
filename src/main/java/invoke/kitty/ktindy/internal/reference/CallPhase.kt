/*
 * Emits one bytecode step of a generated call to a target method.
 */
package invoke.kitty.ktindy.internal.reference

import java.lang.invoke.MethodHandleInfo
import org.objectweb.asm.commons.InstructionAdapter

fun interface CallPhase {
    fun call(mv: InstructionAdapter, target: MethodHandleInfo, isAdapted: Boolean)
}
