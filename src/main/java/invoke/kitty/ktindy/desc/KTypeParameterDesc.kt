/*
 * Symbolic descriptions of a KTypeParameter, resolved by the TYPE_PARAMETER bootstrap with the
 * parameter name as the constant name. The subclasses differ only in their leading bootstrap
 * arguments. A class parameter passes -1 and the class, and a callable parameter passes the
 * encoded reference kind and the info string. Both then pass a flags integer followed by the
 * bounds.
 */
package invoke.kitty.ktindy.desc

import java.lang.constant.ClassDesc
import java.lang.constant.ConstantDesc
import java.lang.constant.DynamicConstantDesc
import kotlin.reflect.KTypeParameter
import kotlin.reflect.KVariance

@ExperimentalConstantDescs
sealed class KTypeParameterDesc private constructor(
    name: String,
    args: Array<ConstantDesc>
) : DynamicConstantDesc<KTypeParameter>(
    KtIndyHandleDescs.TYPE_PARAMETER, name, KtIndyHandleDescs.CD_KTypeParameter, *args
) {
    /**
     * Bootstrap arguments are -1, then the container class, the variance ordinal with bit 2 set
     * when reified, and the bounds.
     */
    class OfClass(
        val container: ClassDesc,
        val name: String,
        val variance: KVariance = KVariance.INVARIANT,
        val reified: Boolean = false,
        vararg bounds: KTypeDesc
    ) : KTypeParameterDesc(name, emptyArray<ConstantDesc>()
        .plus(-1 as java.lang.Integer)
        .plus(container)
        .plus((variance.ordinal or if (reified) 4 else 0) as java.lang.Integer)
        .plus(bounds)
    ) {
        /**
         * A copy for reading; the same bounds are already bootstrap arguments.
         */
        val bounds: List<KTypeDesc> = bounds.toList()
    }

    /**
     * Variance is never passed, so the flags word holds only the reified bit, 4 or 0.
     */
    class OfCallable(
        val container: CallableReferenceInfo,
        val name: String,
        val reified: Boolean = false,
        vararg bounds: KTypeDesc
    ) : KTypeParameterDesc(name, emptyArray<ConstantDesc>()
        .plus(container.kind.kind as java.lang.Integer)
        .plus(container.toInfoString() as java.lang.String)
        .plus((if (reified) 4 else 0) as java.lang.Integer)
        .plus(bounds)
    ) {
        val bounds: List<KTypeDesc> = bounds.toList()
    }
}
