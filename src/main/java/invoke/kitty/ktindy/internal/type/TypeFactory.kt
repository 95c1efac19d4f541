package invoke.kitty.ktindy.internal.type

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
     * The factory is picked by fetchTypeFactory() once, when the companion initialises, and every
     * call delegates to it.
     */
    companion object Impl : TypeFactory by fetchTypeFactory()
}
