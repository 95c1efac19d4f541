package invoke.kitty.ktindy.internal.type

import invoke.kitty.ktindy.internal.KtIndySupport

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KClass
import kotlin.reflect.KClassifier
import kotlin.reflect.KType
import kotlin.reflect.KTypeProjection

internal class CompatibleTypeFactory : TypeFactory {
    override fun createPlatformType(lowerBound: KType, upperBound: KType, flags: Int): KType {
        return Reflection.platformType(lowerBound, upperBound)
    }

    override fun createType(
        classifier: KClassifier,
        flags: Int,
        arguments: List<KTypeProjection>,
        annotations: List<Annotation>
    ): KType {
        // Flag bit 1 means nullable. When annotations are present they take this path whatever the
        // classifier.
        val type = when {
            annotations.isNotEmpty() -> KtIndySupport.annotatedKType(
                classifier,
                arguments,
                (flags and 1) != 0,
                annotations
            )
            classifier is KClass<*> && (flags and 1) != 0 -> {
                Reflection.nullableTypeOf(classifier.java, *arguments.toTypedArray())
            }
            classifier is KClass<*> -> Reflection.typeOf(classifier.java, *arguments.toTypedArray())
            (flags and 1) != 0 -> Reflection.nullableTypeOf(classifier)
            else -> Reflection.typeOf(classifier)
        }
        // Bit 2 wraps the type as a mutable collection type, then bit 4 as a nothing type, in that
        // order.
        var type1 = type
        if ((flags and 2) != 0) type1 = Reflection.mutableCollectionType(type1)
        if ((flags and 4) != 0) type1 = Reflection.nothingType(type1)
        return type1!!
    }
}
