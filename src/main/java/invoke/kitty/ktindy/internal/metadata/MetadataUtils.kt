package invoke.kitty.ktindy.internal.metadata

import kotlin.jvm.KotlinReflectionNotSupportedError
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.Type

@PublishedApi
internal val KOTLIN_METADATA_PRESENT = try {
    // True only when kotlin-metadata-jvm is on the classpath.
    Class.forName("kotlin.metadata.jvm.KotlinClassMetadata")
    true
} catch (e: ClassNotFoundException) {
    false
}

internal val KOTLIN_REFLECT_PRESENT = try {
    // This only runs with kotlin-reflect present; without it the call throws
    // KotlinReflectionNotSupportedError.
    String::class.isOpen
    true
} catch (e: KotlinReflectionNotSupportedError) {
    false
}

internal const val REFLECTION_NOT_AVAILABLE = " (Kotlin reflection is not available)"

private val METADATA_ANNOTATION_TYPE = Type.getType(Metadata::class.java)

/**
 * Baseline for the checks below: a value equal to the annotation default is left out, as the
 * compiler does.
 */
private val DEFAULT_METADATA = Metadata()

@PublishedApi
internal fun ClassWriter.visitKtMetadata(metadata: Metadata) {
    // The second argument marks the annotation runtime-visible, so reflection can read it.
    visitAnnotation(METADATA_ANNOTATION_TYPE.descriptor, true).run {
        if (metadata.k != DEFAULT_METADATA.k) {
            visit("k", metadata.k)
        }
        if (!metadata.mv.contentEquals(DEFAULT_METADATA.mv)) {
            visit("mv", metadata.mv)
        }
        if (!metadata.bv.contentEquals(DEFAULT_METADATA.bv)) {
            visit("bv", metadata.bv)
        }
        // Empty arrays are skipped, and each element is written with an empty name, as ASM expects
        // inside an array.
        if (metadata.d1.isNotEmpty()) {
            visitArray("d1").let { av ->
                metadata.d1.forEach {
                    av.visit("", it)
                }
                av.visitEnd()
            }
        }
        if (metadata.d2.isNotEmpty()) {
            visitArray("d2").let { av ->
                metadata.d2.forEach {
                    av.visit("", it)
                }
                av.visitEnd()
            }
        }
        if (metadata.xs != DEFAULT_METADATA.xs) {
            visit("xs", metadata.xs)
        }
        if (metadata.pn != DEFAULT_METADATA.pn) {
            visit("pn", metadata.pn)
        }
        if (metadata.xi != DEFAULT_METADATA.xi) {
            visit("xi", metadata.xi)
        }
        visitEnd()
    }
}
