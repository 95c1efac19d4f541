/*
 * Builds KTypes through the `kotlin.jvm.internal.Reflection` entry points. It is the fallback used
 * when the full factory fails its startup probe.
 */
package invoke.kitty.ktindy.internal.type

import invoke.kitty.ktindy.FLAG_MUTABLE_COLLECTION
import invoke.kitty.ktindy.FLAG_NOTHING_TYPE
import invoke.kitty.ktindy.FLAG_NULLABLE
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
        var type = when {
            // Annotations take priority: when any are present, the type comes from
            // `KtIndySupport.annotatedKType`, and only the nullable bit is passed along.
            annotations.isNotEmpty() -> KtIndySupport.annotatedKType(
                classifier,
                arguments,
                (flags and FLAG_NULLABLE) != 0,
                annotations
            )
            // A KClass classifier keeps its type arguments, while any other classifier is built
            // from the classifier alone and loses them.
            classifier is KClass<*> && (flags and FLAG_NULLABLE) != 0 -> {
                Reflection.nullableTypeOf(classifier.java, *arguments.toTypedArray())
            }
            classifier is KClass<*> -> Reflection.typeOf(classifier.java, *arguments.toTypedArray())
            (flags and FLAG_NULLABLE) != 0 -> Reflection.nullableTypeOf(classifier)
            else -> Reflection.typeOf(classifier)
        }
        // Mutable-collection and nothing-type marks wrap the type built above, and the second wrap
        // applies on top of the first.
        if ((flags and FLAG_MUTABLE_COLLECTION) != 0) type = Reflection.mutableCollectionType(type)
        if ((flags and FLAG_NOTHING_TYPE) != 0) type = Reflection.nothingType(type)
        return type
    }
}
