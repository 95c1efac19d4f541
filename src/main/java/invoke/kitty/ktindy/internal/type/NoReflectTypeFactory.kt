/*
 * Builds KTypes without kotlin-reflect by creating `TypeReference` values directly, wrapping them
 * in `AnnotatedTypeReference` whenever annotations are present.
 */
package invoke.kitty.ktindy.internal.type

import kotlin.jvm.internal.Reflection
import kotlin.jvm.internal.TypeReference
import kotlin.reflect.KClassifier
import kotlin.reflect.KType
import kotlin.reflect.KTypeProjection

internal class NoReflectTypeFactory : TypeFactory {
    override fun createPlatformType(lowerBound: KType, upperBound: KType, flags: Int): KType {
        // The upper bound loses any annotation wrapper. Only the lower bound's annotations are
        // kept, re-wrapped around the platform type.
        val actualUpper = (upperBound as? AnnotatedTypeReference)?.kType ?: upperBound
        return if(lowerBound is AnnotatedTypeReference) {
            AnnotatedTypeReference(Reflection.platformType(lowerBound.kType, actualUpper), lowerBound.annotations)
        } else {
            Reflection.platformType(lowerBound, actualUpper)
        }
    }

    override fun createType(
        classifier: KClassifier,
        flags: Int,
        arguments: List<KTypeProjection>,
        annotations: List<Annotation>
    ): KType {
        // Flags go straight into TypeReference, so nullability and the other marks are read from
        // the same bits.
        val realType = TypeReference(classifier, arguments, null, flags)
        return if(annotations.isEmpty()) realType else AnnotatedTypeReference(realType, annotations)
    }
}
