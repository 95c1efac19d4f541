package invoke.kitty.ktindy

import invoke.kitty.ktindy.internal.annotation.CachedAnnotationImplMarker
import invoke.kitty.ktindy.internal.coroutines.getOrCreateSpeciesClass
import java.io.File
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.condition.EnabledIfSystemProperty

/**
 * The switches are read once, when the library loads, so these run in JVMs of their own (see the
 * surefire executions in the pom).
 */
class SwitchesTest {
    @Suppress("UNCHECKED_CAST")
    private fun instance(type: Class<*>, vararg arguments: Any): Any =
        AnnotationImplBootstrap.annotationInstance(MethodHandles.lookup(), "_", type as Class<java.lang.annotation.Annotation>, *arguments)

    @Test
    @EnabledIfSystemProperty(named = "ktindy.noAnnotationCache", matches = ".*")
    fun `no cache, no metadata written, StringBuilder text and dumped classes`() {
        val made = instance(Kinds::class.java, "i", 3, "ia", listOf(1, 2), "str", "s")
        // maxMembersForSCF is 0, so StringBuilder builds the same text
        assertEquals(AnnotationTest.KINDS_TEXT, made.toString())
        // made for this caller, in its package, and not marked as shared
        assertEquals(SwitchesTest::class.java.packageName, made.javaClass.packageName)
        assertNull(made.javaClass.getAnnotation(CachedAnnotationImplMarker::class.java))
        assertNull(made.javaClass.getAnnotation(Metadata::class.java))
        assertTrue(File("DUMP_KTINDY_INTERNALS/invoke/kitty/ktindy").list()!!.any { it.startsWith("annotationImpl\$invoke_kitty_ktindy_Kinds") })
        getOrCreateSpeciesClass(MethodType.methodType(Void.TYPE, Float::class.java))
        assertTrue(File("DUMP_KTINDY_INTERNALS/invoke/kitty/ktindy/internal/coroutines/Continuations\$Species_F.class").isFile)
    }

    @Test
    @EnabledIfSystemProperty(named = "ktindy.debug.noMetadataRead", matches = ".*")
    fun `members read with Java reflection go by their JVM names`() {
        assertEquals("@invoke.kitty.ktindy.Renamed(jvmValue=4)", instance(Renamed::class.java, "jvmValue", 4).toString())
    }
}
