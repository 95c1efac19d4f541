/*
 * Tests the kType, kTypeParameter and starProjection bootstraps, both called directly and through
 * class-file constants and call sites. Results are compared against typeOf, the KTypeProjection
 * factories and the expected toString forms. Malformed classifiers, arguments and call-site types
 * must be refused, each with the exception the test names. The type helper calls kType with the
 * name "typeOf" and the type KType.
 */
package invoke.kitty.ktindy

import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import kotlin.reflect.KType
import kotlin.reflect.KTypeParameter
import kotlin.reflect.KTypeProjection
import kotlin.reflect.KVariance
import kotlin.reflect.typeOf
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.objectweb.asm.Type

class KTypeBootstrapTest {
    private val lookup = MethodHandles.lookup()
    private val string = Type.getType(String::class.java)
    /**
     * The declared type of this property is the reference KType for the suspend function type
     * built below.
     */
    private val suspending: suspend (Int) -> String = { "$it" }

    private fun type(classifier: Any, flags: Int = 0, vararg args: Any) = kType(lookup, "typeOf", KType::class.java, classifier, flags, *args)

    @Test
    fun `a KType of List of String as a dynamic constant`() {
        val type = Bytecode.ldc(Bytecode.constant("typeOf", "Lkotlin/reflect/KType;", Bytecode.K_TYPE, Type.getType(List::class.java), 0, string))
        assertEquals(typeOf<List<String>>(), type)
    }

    @Test
    fun `a KType from an invokedynamic call site`() {
        // The bootstrap arguments are the classifier, the flags, String and "<*>", and the result
        // must equal Map<String, *>?.
        val type = Bytecode.indy("typeOf", "()Lkotlin/reflect/KType;", Bytecode.K_TYPE, Type.getType(Map::class.java), FLAG_NULLABLE, string, "<*>")
        assertEquals(typeOf<Map<String, *>?>(), type)
    }

    @Test
    fun `projections by constant name and the star projection`() {
        // The constant name picks the variance: out, in, invariant, or "_" for invariant.
        // typeProjectionOf reads it from the flags instead: 1 shl 31 gives in, 1 shl 30 gives out,
        // and neither gives invariant.
        fun projection(name: String, flags: Int = 0) =
            Bytecode.ldc(Bytecode.constant(name, "Lkotlin/reflect/KTypeProjection;", Bytecode.K_TYPE, string, flags))
        val string = typeOf<String>()
        assertEquals(KTypeProjection.covariant(string), projection("out"))
        assertEquals(KTypeProjection.contravariant(string), projection("in"))
        assertEquals(KTypeProjection.invariant(string), projection("invariant"))
        assertEquals(KTypeProjection.invariant(string), projection("_"))
        assertEquals(KTypeProjection.contravariant(string), projection("typeProjectionOf", 1 shl 31))
        assertEquals(KTypeProjection.covariant(string), projection("typeProjectionOf", 1 shl 30))
        assertEquals(KTypeProjection.invariant(string), projection("typeProjectionOf"))
        // starProjection takes no bootstrap arguments beyond the lookup, the name and the type.
        val star = Bytecode.bsm("invoke/kitty/ktindy/KTypeBootstrap", "starProjection", "(Ljava/lang/invoke/MethodHandles\$Lookup;Ljava/lang/String;Ljava/lang/Class;)Lkotlin/reflect/KTypeProjection;")
        assertEquals(KTypeProjection.STAR, Bytecode.ldc(Bytecode.constant("starProjection", "Lkotlin/reflect/KTypeProjection;", star)))
    }

    @Test
    fun `type parameters of a class, in both forms`() {
        val byClass = kTypeParameter(lookup, "E", KTypeParameter::class.java, List::class.java, 2)
        // The second form puts -1 before the container class, and both forms must yield equal
        // parameters.
        val byKind = kTypeParameter(lookup, "E", KTypeParameter::class.java, -1, List::class.java, 2)
        assertEquals(byClass, byKind)
        assertEquals(KVariance.OUT, byKind.variance)
        // With both FLAG_ANY_INTERSECTION and FLAG_NULLABLE set, the type still prints as the
        // definitely non-null E & Any.
        assertEquals("E & Any", type(byKind, FLAG_ANY_INTERSECTION or FLAG_NULLABLE).toString())
        // kotlin-reflect hands out the container's real parameters only
        assertThrows<IllegalArgumentException> { kTypeParameter(lookup, "X", KTypeParameter::class.java, List::class.java, 0) }
    }

    @Test
    fun `classifiers, arguments and flags give what typeOf gives`() {
        assertEquals(typeOf<String>(), type(String::class))
        assertEquals(typeOf<Pair<Int?, *>>(), type(Pair::class.java, 0, typeOf<Int?>(), KTypeProjection.STAR))
        // The suspend flag on Function2 with arguments Int, Continuation<String> and String must
        // give the same KType as suspend (Int) -> String.
        val suspendType = type(Function2::class.java, FLAG_SUSPEND_FUNCTION_TYPE, typeOf<Int>(), typeOf<kotlin.coroutines.Continuation<String>>(), typeOf<String>())
        assertEquals(KTypeBootstrapTest::suspending.returnType, suspendType)
        val annotated = type(String::class.java, 0, Marked(5), Marked(6)) as KType
        assertEquals(listOf(Marked(5), Marked(6)), annotated.annotations)
        assertEquals("kotlin.String!", type(PLATFORM_TYPE_MARKER, 0, String::class.java, typeOf<String?>()).toString())
        // Star markers as both bounds give the widest platform type, Nothing..Any?.
        assertEquals("(kotlin.Nothing..kotlin.Any?)", type(PLATFORM_TYPE_MARKER, 0, STAR_PROJECTION_MARKER, STAR_PROJECTION_MARKER).toString())
        // FLAG_RAW_TYPE on a platform type with List<*> bounds prints the argument as (raw) *.
        assertEquals("kotlin.collections.List<(raw) *>", type(PLATFORM_TYPE_MARKER, FLAG_RAW_TYPE, typeOf<List<*>>(), typeOf<List<*>?>()).toString())
    }

    @Test
    fun `bad classifiers, arguments and call sites are refused`() {
        // Refused, in order: a String classifier, an Int classifier, an Int type argument, and the
        // Nothing flag on a class other than Void. Also refused are a call-site type with a
        // parameter and a call-site type that returns String rather than a KType.
        assertThrows<BootstrapMethodError> { type("T") }
        assertThrows<IllegalStateException> { type(3) }
        assertThrows<IllegalArgumentException> { type(String::class.java, 0, 3) }
        assertThrows<IllegalStateException> { type(String::class.java, FLAG_NOTHING_TYPE) }
        assertThrows<IllegalStateException> { kType(lookup, "typeOf", MethodType.methodType(KType::class.java, Int::class.java), String::class.java, 0) }
        assertThrows<IllegalStateException> { kType(lookup, "typeOf", String::class.java, String::class.java, 0) }
        // Flags 0 leave the type not marked nullable.
        assertFalse((type(String::class.java) as KType).isMarkedNullable)
    }
}
