/*
 * Declares the two operations for building KTypes and picks one implementation at startup, which
 * the companion object delegates to.
 */
package invoke.kitty.ktindy.internal.type

import invoke.kitty.ktindy.FLAG_MUTABLE_COLLECTION
import invoke.kitty.ktindy.FLAG_NULLABLE
import invoke.kitty.ktindy.internal.FullTypeFactory
import invoke.kitty.ktindy.internal.metadata.KOTLIN_REFLECT_PRESENT
import kotlin.reflect.KClassifier
import kotlin.reflect.KType
import kotlin.reflect.KTypeProjection

internal interface TypeFactory {
    fun createType(
        classifier: KClassifier,
        flags: Int,
        arguments: List<KTypeProjection>,
        annotations: List<Annotation>
    ): KType
    fun createPlatformType(lowerBound: KType, upperBound: KType, flags: Int): KType
    /**
     * The companion delegates to a factory chosen once, when the companion is initialised, so
     * `TypeFactory.createType` calls go to that one instance.
     */
    companion object Impl : TypeFactory by fetchTypeFactory()
}

internal fun fetchTypeFactory(): TypeFactory =
    when {
        // With kotlin-reflect present, the full factory must build a mutable-collection list type,
        // a nullable list type and a platform type from the two. Any Throwable in that probe
        // selects CompatibleTypeFactory instead.
        KOTLIN_REFLECT_PRESENT -> try {
            // Probe the full factory once; fall back if the available kotlin-reflect cannot build these types
            FullTypeFactory().also {
                val lower = it.createType(List::class, FLAG_MUTABLE_COLLECTION, listOf(KTypeProjection.STAR), emptyList())
                val upper = it.createType(List::class, FLAG_NULLABLE, listOf(KTypeProjection.STAR), emptyList())
                it.createPlatformType(lower, upper, 0)
            }
        } catch (ignored: Throwable) {
            CompatibleTypeFactory()
        }
        else -> NoReflectTypeFactory()
    }
