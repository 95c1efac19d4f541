package invoke.kitty.ktindy.desc

import invoke.kitty.ktindy.AnnotationImplBootstrap.convertTypes
import invoke.kitty.ktindy.AnnotationImplBootstrap.getAnnotationConstructor
import invoke.kitty.ktindy.internal.annotation.annotationData
import java.lang.constant.ClassDesc
import java.lang.constant.ConstantDesc
import java.lang.constant.DynamicConstantDesc
import java.lang.invoke.MethodHandles.Lookup

/** [ConstantDesc] for an annotation instance. Argument values MUST be [ConstantDesc]s */
@ExperimentalConstantDescs
data class AnnotationDesc<A : Annotation>(val annotationType: ClassDesc, val arguments: Map<String, ConstantDesc>) :
    DynamicConstantDesc<A>(KtIndyHandleDescs.ANNOTATION_INSTANCE, "annotationInstance",
        annotationType, *arguments.map { listOf<ConstantDesc>(it.key as java.lang.String, it.value) }.flatten().toTypedArray()) {

    @Suppress("UNCHECKED_CAST")
    override fun resolveConstantDesc(lookup: Lookup): A {
        val annotationType = annotationType.resolveConstantDesc(lookup) as Class<A>
        val (values, flags) = annotationType.annotationData

        // Values follow the property order from annotationData, the same list the constructor
        // is built from. Keys are JVM property names, and a missing one falls back to its default
        // or fails.
        val arguments = if (values.isEmpty()) emptyList() else {
            values.map { annotationProperty ->
                val desc = this.arguments[annotationProperty.jvmName]
                // Converted as annotationInstance converts them, from their class-file shape.
                desc?.resolveConstantDesc(lookup)?.let { convertTypes(it, annotationProperty.typeClass) }
                    ?: annotationProperty.default
                    ?: throw IllegalArgumentException("Property ${annotationProperty.jvmName} has no argument or default value")
            }
        }

        val constructor = getAnnotationConstructor(lookup, annotationType, values, flags)
        return constructor.invokeWithArguments(arguments) as A
    }
}
