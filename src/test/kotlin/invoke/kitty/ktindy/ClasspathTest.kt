/*
 * Checks the results that depend on which reflection libraries are on the runtime classpath. These
 * are KTypes from kType, annotations on types, annotation defaults and toString, and type
 * parameters resolved from a KTypeParameterDesc. Each test branches on the ktindy.warnOldReflect
 * property or on KOTLIN_REFLECT_PRESENT to expect the answer for the current setup. Standard
 * output is captured before any test runs, so a warning can be checked.
 */
package invoke.kitty.ktindy

import invoke.kitty.ktindy.internal.metadata.KOTLIN_REFLECT_PRESENT
import invoke.kitty.ktindy.internal.metadata.REFLECTION_NOT_AVAILABLE
import invoke.kitty.ktindy.desc.ExperimentalConstantDescs
import invoke.kitty.ktindy.desc.KTypeDesc
import invoke.kitty.ktindy.desc.KTypeParameterDesc
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.lang.constant.ClassDesc
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import kotlin.reflect.KType
import kotlin.reflect.KTypeParameter
import kotlin.reflect.KVariance
import kotlin.reflect.typeOf
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/**
 * The defaults are level 2 and tag "t"; other tests pass only some members and rely on the rest.
 */
annotation class Marked(val level: Int = 2, val tag: String = "t")

/**
 * Runs on every runtime classpath: kotlin-reflect 2.3 with kotlin-metadata-jvm, kotlin-reflect
 * 2.2 alone (ktindy.warnOldReflect set to stdout or throw) and neither.
 */
class ClasspathTest {
    private val lookup = MethodHandles.lookup()
    /**
     * The values "throw" and "stdout" choose which results the annotation test expects; any other
     * value runs the plain checks.
     */
    private val oldReflectMode = System.getProperty("ktindy.warnOldReflect")

    /**
     * The arguments are the classifier, the flags, then the type arguments or annotations.
     */
    private fun type(classifier: Any, flags: Int, vararg args: Any) = kType(lookup, "typeOf", KType::class.java, classifier, flags, *args) as KType

    @Test
    fun `types come back right`() {
        assertEquals(typeOf<List<String>?>(), type(List::class.java, FLAG_NULLABLE, String::class.java))
        assertEquals(typeOf<MutableList<String>>(), type(List::class.java, FLAG_MUTABLE_COLLECTION, String::class.java))
        assertEquals(typeOf<List<Nothing>>().arguments[0].type, type(Void::class.java, FLAG_NOTHING_TYPE))
        // With PLATFORM_TYPE_MARKER as classifier, the two arguments are the lower and upper
        // bounds, and String with String? prints as String!.
        assertTrue(type(PLATFORM_TYPE_MARKER, 0, String::class.java, typeOf<String?>()).toString().contains("String!"))
    }

    @Test
    fun `annotated types keep their annotations, or warn on an older kotlin-reflect`() {
        // In throw mode an annotated type must fail, and nothing else is checked.
        if (oldReflectMode == "throw") {
            assertThrows<RuntimeException> { type(String::class.java, 0, Marked(5)) }
            return
        }
        assertEquals(listOf(Marked(5)), type(String::class.java, 0, Marked(5)).annotations)
        val lower = type(String::class.java, 0, Marked(6))
        // A platform type takes its annotations from the lower bound built just above.
        assertEquals(listOf(Marked(6)), type(PLATFORM_TYPE_MARKER, 0, lower, typeOf<String?>()).annotations)
        // Only in stdout mode is the old-reflect warning written to the captured stream.
        if (oldReflectMode == "stdout") assertTrue(stdout.toString().contains("[WARNING] Detected pre-2.3 kotlin-reflect"))
    }

    @Test
    fun `an annotation with defaults from a call site`() {
        // Only tag is filled by the call, so level must come back as its default 2.
        val site = AnnotationImplBootstrap.annotationConstructor(lookup, "make", MethodType.methodType(Marked::class.java, String::class.java), "tag")
        val made = site.target.invoke("x") as Marked
        assertEquals(Marked(tag = "x"), made)
        assertEquals(2, made.level)
        // Java reflection serves a Kotlin annotation only when neither metadata reader is there
        assertEquals(!KOTLIN_REFLECT_PRESENT, made.toString().endsWith(REFLECTION_NOT_AVAILABLE))
    }

    @Test
    @OptIn(ExperimentalConstantDescs::class)
    fun `type parameters are the container's own with kotlin-reflect, else as described`() {
        val bound = KTypeDesc(ClassDesc.of("java.lang.CharSequence"))
        // The desc names List's E with variance OUT, reified, and bound CharSequence. With
        // kotlin-reflect the real E of List comes back: not reified, with bound Any?. Without it,
        // the described values are returned as given.
        val parameter = KTypeParameterDesc.OfClass(ClassDesc.of("java.util.List"), "E", KVariance.OUT, true, bound).resolveConstantDesc(lookup) as KTypeParameter
        assertEquals(KVariance.OUT, parameter.variance)
        assertEquals(!KOTLIN_REFLECT_PRESENT, parameter.isReified)
        assertEquals(if (KOTLIN_REFLECT_PRESENT) listOf(typeOf<Any?>()) else listOf(typeOf<CharSequence>()), parameter.upperBounds)
    }

    companion object {
        // WarningMode takes System.out when it first loads, so the capture starts before that.
        private val stdout = ByteArrayOutputStream()

        @JvmStatic
        @BeforeAll
        fun captureStdout() = System.setOut(PrintStream(stdout, true))
    }
}
