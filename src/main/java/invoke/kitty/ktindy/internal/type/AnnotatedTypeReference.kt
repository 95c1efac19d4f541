/*
 * Wraps a KType so it carries a list of type annotations while delegating every other KType member
 * to the wrapped type.
 */
package invoke.kitty.ktindy.internal.type

import java.lang.reflect.Type

import kotlin.jvm.internal.KTypeBase
import kotlin.reflect.KClassifier
import kotlin.reflect.KType
import kotlin.reflect.KTypeProjection

/**
 * Wraps the original KType and holds its type annotations.
 */
internal class AnnotatedTypeReference(internal val kType: KType, override val annotations: List<Annotation>) :
    KType by kType, KTypeBase
{
    // The Java type is available only when the wrapped type is itself a KTypeBase; otherwise it is
    // null.
    override val javaType: Type? get() = (kType as? KTypeBase)?.javaType
    override fun toString(): String = kType.toString()

    // Two types are equal when the wrapped type and the annotations both match. A plain KType
    // compares against the wrapped type and its own annotations.
    override fun equals(other: Any?) = when (other) {
        is AnnotatedTypeReference -> other.kType == kType && other.annotations == annotations
        is KType -> kType == other && annotations == other.annotations
        else -> false
    }

    override fun hashCode(): Int {
        var result = kType.hashCode()
        result = 31 * result + annotations.hashCode()
        return result
    }
}
