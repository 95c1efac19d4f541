/*
 * Detects once, at initialization, whether the kotlin-metadata-jvm and kotlin-reflect libraries
 * are usable, and writes a Kotlin `@Metadata` annotation through an ASM `ClassWriter`. The writer
 * compares each entry with a default-constructed `Metadata` and emits only the entries that differ
 * or, for `d1` and `d2`, that are non-empty, leaving the rest to the annotation's defaults.
 */
package invoke.kitty.ktindy.internal.metadata

import kotlin.jvm.KotlinReflectionNotSupportedError
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.Type

@PublishedApi
internal val KOTLIN_METADATA_PRESENT = try {
    // Only whether the class can be loaded matters; the loaded class is discarded.
    Class.forName("kotlin.metadata.jvm.KotlinClassMetadata")
    true
} catch (e: ClassNotFoundException) {
    false
}

internal val KOTLIN_REFLECT_PRESENT = try {
    // Any KClass member that needs full reflection works as a probe; without kotlin-reflect it
    // throws KotlinReflectionNotSupportedError.
    String::class.isOpen
    true
} catch (e: KotlinReflectionNotSupportedError) {
    false
}

internal const val REFLECTION_NOT_AVAILABLE = " (Kotlin reflection is not available)"

private val METADATA_ANNOTATION_TYPE = Type.getType(Metadata::class.java)

/**
 * Instance of the annotation class whose default values serve as the baseline for every comparison
 * below.
 */
private val DEFAULT_METADATA = Metadata()

@PublishedApi
internal fun ClassWriter.visitKtMetadata(metadata: Metadata) {
    // Passing true makes the annotation runtime-visible.
    visitAnnotation(METADATA_ANNOTATION_TYPE.descriptor, true).run {
        if (metadata.kind != DEFAULT_METADATA.kind) {
            visit("k", metadata.kind)
        }
        // Arrays are compared by content because `!=` on arrays compares identity and would always
        // emit them.
        if (!metadata.metadataVersion.contentEquals(DEFAULT_METADATA.metadataVersion)) {
            visit("mv", metadata.metadataVersion)
        }
        if (!metadata.bytecodeVersion.contentEquals(DEFAULT_METADATA.bytecodeVersion)) {
            visit("bv", metadata.bytecodeVersion)
        }
        if (metadata.data1.isNotEmpty()) {
            visitArray("d1").let { av ->
                metadata.data1.forEach {
                    // Array elements take an empty name in ASM's annotation visitor.
                    av.visit("", it)
                }
                av.visitEnd()
            }
        }
        if (metadata.data2.isNotEmpty()) {
            visitArray("d2").let { av ->
                metadata.data2.forEach {
                    av.visit("", it)
                }
                av.visitEnd()
            }
        }
        if (metadata.extraString != DEFAULT_METADATA.extraString) {
            visit("xs", metadata.extraString)
        }
        if (metadata.packageName != DEFAULT_METADATA.packageName) {
            visit("pn", metadata.packageName)
        }
        if (metadata.extraInt != DEFAULT_METADATA.extraInt) {
            visit("xi", metadata.extraInt)
        }
        // Closes the annotation, so it has to follow every entry.
        visitEnd()
    }
}
