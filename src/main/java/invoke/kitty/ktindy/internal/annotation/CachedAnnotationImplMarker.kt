package invoke.kitty.ktindy.internal.annotation

import org.objectweb.asm.Type

/**
 * Marks an annotation implementation that is shared per annotation type. Runtime retention lets
 * a cached implementation be recognised with getAnnotation.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class CachedAnnotationImplMarker {
    companion object {
        val DESCRIPTOR: String = Type.getDescriptor(CachedAnnotationImplMarker::class.java)
    }
}
