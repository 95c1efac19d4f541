/*
 * Describes Kotlin type projections as JVM dynamic constants, so a projection can be written into
 * a class file's constant pool and rebuilt when first used. Each subclass passes its bootstrap
 * handle, name and static arguments up to DynamicConstantDesc and also overrides
 * resolveConstantDesc, so a projection can be built directly in the current runtime without
 * running the bootstrap.
 */
package invoke.kitty.ktindy.desc

import invoke.kitty.ktindy.desc.KtIndyHandleDescs.CD_KTypeProjection
import invoke.kitty.ktindy.desc.KtIndyHandleDescs.STAR_PROJECTION
import invoke.kitty.ktindy.desc.KtIndyHandleDescs.TYPE_OF
import java.lang.constant.ConstantDesc
import java.lang.constant.DirectMethodHandleDesc
import java.lang.constant.DynamicConstantDesc
import java.lang.invoke.MethodHandles.Lookup
import kotlin.reflect.KTypeProjection
import kotlin.reflect.KVariance

@ExperimentalConstantDescs
sealed class KTypeProjectionDesc(
    bootstrapMethod: DirectMethodHandleDesc,
    constantName: String,
    vararg bootstrapArgs: ConstantDesc
) : DynamicConstantDesc<KTypeProjection>(bootstrapMethod, constantName, CD_KTypeProjection, *bootstrapArgs) {

    /**
     * Uses the STAR_PROJECTION bootstrap with no static arguments, which matches that bootstrap's
     * signature ending at the Class parameter.
     */
    object Star : KTypeProjectionDesc(STAR_PROJECTION, "starProjection") {
        override fun toString(): String {
            return "Star"
        }

        /**
         * Returns the shared star projection without consulting the lookup.
         */
        override fun resolveConstantDesc(lookup: Lookup): KTypeProjection = KTypeProjection.STAR
    }

    /**
     * The variance is carried only in the constant name, for example KVariance.OUT becomes "out".
     * The flags are boxed to java.lang.Integer because that type implements ConstantDesc.
     * Annotations and then type arguments are spread into the trailing static arguments.
     */
    data class Type(val type: KTypeDesc, val variance: KVariance) : KTypeProjectionDesc(
        TYPE_OF,
        variance.name.lowercase(),
        type.classifier,
        type.flags as java.lang.Integer,
        *type.annotations.toTypedArray(),
        *type.arguments.toTypedArray()
    ) {
        override fun resolveConstantDesc(lookup: Lookup): KTypeProjection {
            // Resolves the nested type first and wraps it with this projection's variance.
            return KTypeProjection(variance, type.resolveConstantDesc(lookup))
        }
    }

    companion object {
        /**
         * Shorthands that wrap a KTypeDesc with a fixed variance, for example someType.Out equals
         * Type(someType, KVariance.OUT).
         */
        val KTypeDesc.In: KTypeProjectionDesc get() = Type(this, KVariance.IN)
        val KTypeDesc.Out: KTypeProjectionDesc get() = Type(this, KVariance.OUT)
        val KTypeDesc.invariant: KTypeProjectionDesc get() = Type(this, KVariance.INVARIANT)
    }
}
