/*
 * Describes the members of annotation classes as lists of AnnotationValue, caching one result per
 * class together with an integer flag. On the first read of annotationData, the code picks one
 * source based on the debug setting, the class's Kotlin Metadata annotation, and which Kotlin
 * libraries are present: Java reflection, kotlin-metadata-jvm, or kotlin-reflect. Every source
 * reads defaults lazily from the member method's defaultValue. Separately, it writes
 * synthetic-class Kotlin metadata into a class being built with an ASM ClassWriter.
 */
package invoke.kitty.ktindy.internal.annotation

import invoke.kitty.ktindy.internal.noMetadataRead
import invoke.kitty.ktindy.internal.metadata.KOTLIN_METADATA_PRESENT
import invoke.kitty.ktindy.internal.metadata.KOTLIN_REFLECT_PRESENT
import invoke.kitty.ktindy.internal.metadata.visitKtMetadata

import java.lang.reflect.Modifier
import java.util.concurrent.ConcurrentHashMap

import kotlin.metadata.jvm.JvmMetadataVersion
import kotlin.metadata.jvm.KotlinClassMetadata
import kotlin.metadata.jvm.getterSignature
import kotlin.reflect.KClass
import kotlin.reflect.full.declaredMemberProperties
import kotlin.reflect.jvm.javaGetter

import org.objectweb.asm.ClassWriter
import org.objectweb.asm.Type

/**
 * The key is the annotation class; the Int is 0 or MISSING_REFLECT, as chosen in
 * computeAnnotationData.
 */
private val ANNOTATION_DATA_CACHE = ConcurrentHashMap<Class<*>, Pair<List<AnnotationValue>, Int>>()

val Class<*>.annotationData: Pair<List<AnnotationValue>, Int>
    get() {
        if (!isAnnotation) throw Error("This class is not an annotation")
        // computeIfAbsent stores one result per class, so later reads, including concurrent ones,
        // get the same Pair.
        return ANNOTATION_DATA_CACHE.computeIfAbsent(this) { computeAnnotationData(it) }
    }

private fun annotationValuesFromMetadata(clazz: Class<*>, metadata: Metadata): List<AnnotationValue> {
    val kMetadata = KotlinClassMetadata.readLenient(metadata)

    // Any metadata kind other than a class is handled by Java reflection, still with flag 0.
    if (kMetadata !is KotlinClassMetadata.Class) {
        return annotationValuesFromJava(clazz)
    }

    // One value per Kotlin property, in metadata order; the JVM name and return type come from the
    // getter signature, and the Class is resolved through the annotation's class loader.
    return kMetadata.kmClass.properties.map {
        val signature = it.getterSignature!!
        val type = Type.getReturnType(signature.descriptor)
        AnnotationValue(it.name, signature.name, type, clazz.classLoader) {
            clazz.getDeclaredMethod(signature.name).defaultValue
        }
    }
}

private fun annotationValuesFromReflect(klass: KClass<*>): List<AnnotationValue> {
    // Values follow the parameter order of the single constructor, each matched by name to a
    // declared property whose Java getter supplies the JVM name and type.
    val ctor = klass.constructors.single()

    return ctor.parameters.map { param ->
        val property = klass.declaredMemberProperties.first { it.name == param.name }
        val getter = property.javaGetter!!
        AnnotationValue(property.name, getter.name, getter.returnType) {
            getter.defaultValue
        }
    }
}

private fun annotationValuesFromJava(clazz: Class<*>): List<AnnotationValue> {
    // Static methods are skipped, and each remaining method is used as both the Kotlin and the JVM
    // name, in the order reflection returns them.
    return clazz.declaredMethods.asSequence().filter {
        !Modifier.isStatic(it.modifiers)
    }.map {
        AnnotationValue(it.name, it.name, it.returnType) {
            it.defaultValue
        }
    }.toList()
}

fun writeAnnotationImplMetadata(cw: ClassWriter) {
    // Without kotlin-metadata-jvm the generated class gets no Kotlin metadata at all.
    if (!KOTLIN_METADATA_PRESENT) {
        return
    }

    val meta = KotlinClassMetadata.SyntheticClass(
        null,
        JvmMetadataVersion.LATEST_STABLE_SUPPORTED,
        48
    )
    cw.visitKtMetadata(meta.write())
}

private fun computeAnnotationData(clazz: Class<*>): Pair<List<AnnotationValue>, Int> {
    val kotlinMetadata = clazz.getAnnotation(Metadata::class.java)
    // Falls back in order: Java reflection when reading is disabled or there is no Kotlin
    // metadata, otherwise kotlin-metadata-jvm, then kotlin-reflect, then Java with flag 2.
    return if (noMetadataRead || kotlinMetadata == null) {
        annotationValuesFromJava(clazz) to 0
    } else when {
        KOTLIN_METADATA_PRESENT -> {
            annotationValuesFromMetadata(clazz, kotlinMetadata) to 0
        }

        KOTLIN_REFLECT_PRESENT -> {
            annotationValuesFromReflect(clazz.kotlin) to 0
        }

        else -> {
            annotationValuesFromJava(clazz) to AnnotationImplClassGenerator.MISSING_REFLECT
        }
    }
}
