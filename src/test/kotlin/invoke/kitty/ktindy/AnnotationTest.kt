/*
 * Tests that AnnotationImplBootstrap builds annotation instances that match the JVM's own. The
 * instances come from invokedynamic call sites, dynamic constants, direct calls and
 * AnnotationDesc. Each must equal the JVM-made instance in both directions, with the same hashCode
 * and toString. Unknown member names and missing required members must be refused. Holder and Few
 * carry JVM-made instances to compare against. The instance and site helpers call the bootstrap
 * entry points directly, and Bytecode reaches them through real class-file instructions.
 */
@file:OptIn(ExperimentalConstantDescs::class)

package invoke.kitty.ktindy

import invoke.kitty.ktindy.desc.AnnotationDesc
import invoke.kitty.ktindy.desc.ExperimentalConstantDescs
import invoke.kitty.ktindy.internal.annotation.CachedAnnotationImplMarker
import java.lang.constant.ClassDesc
import java.lang.constant.ConstantDesc
import java.lang.constant.ConstantDescs.BSM_EXPLICIT_CAST
import java.lang.constant.ConstantDescs.BSM_INVOKE
import java.lang.constant.ConstantDescs.CD_List
import java.lang.constant.ConstantDescs.CD_Object
import java.lang.constant.ConstantDescs.CD_byte
import java.lang.constant.ConstantDescs.CD_char
import java.lang.constant.ConstantDescs.CD_short
import java.lang.constant.ConstantDescs.DEFAULT_NAME
import java.lang.constant.ConstantDescs.TRUE
import java.lang.constant.DirectMethodHandleDesc.Kind
import java.lang.constant.DynamicConstantDesc
import java.lang.constant.MethodHandleDesc
import java.lang.constant.MethodTypeDesc
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import kotlin.reflect.KClass
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.ValueSource
import org.objectweb.asm.Type

enum class Color { RED, GREEN }

/**
 * The default v = 1 is what an instance built with no members must take.
 */
annotation class Inner(val v: Int = 1)

/**
 * Kinds has one member of every kind an annotation allows: each primitive, String, enum, class,
 * nested annotation, and an array of each. Every member has a default, so any subset may be
 * passed.
 */
annotation class Kinds(
    val z: Boolean = false, val b: Byte = 0, val c: Char = 'a', val s: Short = 0, val i: Int = 0, val j: Long = 0,
    val f: Float = 0f, val d: Double = 0.0, val str: String = "", val e: Color = Color.RED, val k: KClass<*> = Any::class,
    val a: Inner = Inner(), val za: BooleanArray = [], val ba: ByteArray = [], val ca: CharArray = [], val sa: ShortArray = [],
    val ia: IntArray = [], val ja: LongArray = [], val fa: FloatArray = [], val da: DoubleArray = [], val stra: Array<String> = [],
    val ea: Array<Color> = [], val ka: Array<KClass<*>> = [], val aa: Array<Inner> = [],
)

/**
 * On the JVM this member's accessor is named jvmValue, and instances are built by that name.
 */
annotation class Renamed(@get:JvmName("jvmValue") val value: Int)

annotation class Empty

/**
 * name has no default, so an instance that leaves it out must be refused.
 */
annotation class Required(val name: String, val count: Int = 1)

/**
 * Float.NaN and -0.0 matter here because Annotation.equals compares floating point as Float.equals
 * and Double.equals do. NaN equals NaN, while -0.0 differs from the default 0.0, which a plain ==
 * comparison would get the other way round.
 */
@Kinds(
    true, 1, 'c', 2, 3, 4, Float.NaN, -0.0, "s", Color.GREEN, String::class, Inner(2), [true], [1], ['x'], [2], [3], [4],
    [Float.NaN], [-0.0], ["q"], [Color.GREEN], [Int::class], [Inner(3)],
)
@Renamed(4)
class Holder

/**
 * Few sets only the boolean, byte, char and short members plus stra, so the AnnotationDesc cases
 * can match it with five entries.
 */
@Kinds(true, 1, 'c', 2, stra = ["q"])
class Few

class AnnotationTest {
    private val lookup = MethodHandles.lookup()
    private val bootstrap = "invoke/kitty/ktindy/AnnotationImplBootstrap"
    private val required = Type.getDescriptor(Required::class.java)

    /**
     * Arguments alternate between a member name and its value. The unchecked cast is needed
     * because the bootstrap takes a Class of java.lang.annotation.Annotation.
     */
    @Suppress("UNCHECKED_CAST")
    private fun instance(type: Class<*>, vararg arguments: Any): Any =
        AnnotationImplBootstrap.annotationInstance(lookup, "_", type as Class<java.lang.annotation.Annotation>, *arguments)

    /**
     * Returns the call site's target handle; the tests here only check whether building the call
     * site fails.
     */
    private fun site(type: MethodType, properties: String) = AnnotationImplBootstrap.annotationConstructor(lookup, "make", type, properties).target

    @Test
    fun `an annotation from an invokedynamic call site, by either bootstrap name`() {
        val desc = "(ILjava/lang/String;)$required"
        val constructor = Bytecode.bsm(bootstrap, "annotationConstructor", "(Ljava/lang/invoke/MethodHandles\$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;Ljava/lang/String;)Ljava/lang/invoke/CallSite;")
        // "count;name" lists, separated by ';', the members that the call's parameters fill in
        // order, so (3, "x") gives count = 3 and name = "x".
        val made = Bytecode.indy("make", desc, constructor, "count;name", args = listOf(3, "x"))
        assertEquals(Required("x", 3), made)
        val factory = Bytecode.bsm(bootstrap, "annotationImplFactory", "(Ljava/lang/invoke/MethodHandles\$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;[Ljava/lang/String;)Ljava/lang/invoke/CallSite;")
        // annotationImplFactory receives the member names as separate bootstrap arguments rather
        // than one joined string, and must build an equal instance.
        assertEquals(made, Bytecode.indy("make", desc, factory, "count", "name", args = listOf(3, "x")))
    }

    @Test
    fun `call sites refuse what they cannot fill`() {
        // The first site fills count but leaves name without a value. The second names name but
        // has no parameter to supply it. Both are refused.
        assertThrows<IllegalArgumentException> { site(MethodType.methodType(Required::class.java, Int::class.java), "count") }
        assertThrows<IllegalArgumentException> { site(MethodType.methodType(Required::class.java), "name") }
    }

    @Test
    fun `an annotation as a dynamic constant`() {
        // Only name is given, so count falls to its default of 1, which is what Required("x")
        // holds.
        assertEquals(Required("x"), Bytecode.ldc(Bytecode.constant("_", required, Bytecode.ANNOTATION_INSTANCE, "name", "x")))
    }

    @Test
    fun `dynamic constant values are converted, names checked and a lone default used`() {
        // Values are converted to each member's type: Int 5 becomes Long 5, Long 7 becomes Byte 7,
        // Int 1 becomes true, and a List becomes an IntArray. Pairs need not follow declaration
        // order.
        val kinds = instance(Kinds::class.java, "j", 5, "b", 7L, "z", 1, "ia", listOf(1, 2)) as Kinds
        assertEquals(5L, kinds.j)
        assertEquals(7.toByte(), kinds.b)
        assertEquals(true, kinds.z)
        assertEquals(listOf(1, 2), kinds.ia.toList())
        assertEquals(Inner(), instance(Inner::class.java))
        // A misspelt member name is refused even when all required members are given; an unknown
        // name on Inner is refused too.
        assertThrows<IllegalArgumentException> { instance(Required::class.java, "nome", "x", "count", 2) }
        assertThrows<IllegalArgumentException> { instance(Inner::class.java, "w", 2) }
    }

    @Test
    fun `annotation descs resolve to equal instances both ways`() {
        val desc = AnnotationDesc<Required>(ClassDesc.of(Required::class.java.name), mapOf("name" to "x" as ConstantDesc))
        // The desc is rebuilt from its bootstrap parts, as a class-file constant would be, and
        // both resolutions must agree.
        val constant = DynamicConstantDesc.ofCanonical<Any>(desc.bootstrapMethod(), desc.constantName(), desc.constantType(), desc.bootstrapArgs())
        assertEquals(Required("x"), desc.resolveConstantDesc(lookup))
        assertEquals(desc.resolveConstantDesc(lookup), constant.resolveConstantDesc(lookup))
        assertEquals(Marked(), AnnotationDesc<Marked>(ClassDesc.of(Marked::class.java.name), emptyMap()).resolveConstantDesc(lookup))
        // count is given but name, which has no default, is missing.
        val missing = AnnotationDesc<Required>(ClassDesc.of(Required::class.java.name), mapOf("count" to 2 as Integer))
        assertThrows<IllegalArgumentException> { missing.resolveConstantDesc(lookup) }

        // byte, short, char, boolean and array members, as a class file holds them and as exact values
        val few = Few::class.java.getAnnotation(Kinds::class.java)
        // This constant resolves through List.of to a one-element List of "q", which the bootstrap
        // must turn into the String array member stra.
        val words = DynamicConstantDesc.ofNamed<Any>(BSM_INVOKE, DEFAULT_NAME, CD_List, MethodHandleDesc.ofMethod(Kind.INTERFACE_STATIC, CD_List, "of", MethodTypeDesc.of(CD_List, CD_Object)), "q" as java.lang.String)
        // BSM_EXPLICIT_CAST turns the Integer into a constant of exactly byte, char or short.
        fun cast(type: ClassDesc, value: Int) = DynamicConstantDesc.ofNamed<Any>(BSM_EXPLICIT_CAST, DEFAULT_NAME, type, value as Integer)
        // The first round passes z, b, c and s as plain Integers, as a class file stores them. The
        // second passes exact typed values. Both must equal Few's JVM instance.
        for (values in listOf(listOf(1, 1, 'c'.code, 2).map { it as Integer }, listOf(TRUE, cast(CD_byte, 1), cast(CD_char, 'c'.code), cast(CD_short, 2)))) {
            val kinds = AnnotationDesc<Kinds>(ClassDesc.of(Kinds::class.java.name), listOf("z", "b", "c", "s").zip(values).toMap() + ("stra" to words))
            assertEquals(few, kinds.resolveConstantDesc(lookup))
            assertEquals(few, DynamicConstantDesc.ofCanonical<Any>(kinds.bootstrapMethod(), kinds.constantName(), kinds.constantType(), kinds.bootstrapArgs()).resolveConstantDesc(lookup))
        }
    }

    // Every member at its holder's value but one, which falls to a default that differs.
    @ParameterizedTest
    @ValueSource(strings = ["z", "b", "c", "s", "i", "j", "f", "d", "str", "e", "k", "a", "za", "ba", "ca", "sa", "ia", "ja", "fa", "da", "stra", "ea", "ka", "aa"])
    fun `instances keep the Annotation contract against the JVM's own`(member: String) {
        val jvm = Holder::class.java.getAnnotation(Kinds::class.java)
        // Reads every member from the JVM instance, keyed by accessor name.
        val values = Kinds::class.java.declaredMethods.associate { m ->
            // as a class file carries them: booleans and chars as ints
            m.name to m.invoke(jvm).let { if (it is Boolean) (if (it) 1 else 0) else if (it is Char) it.code else it }
        }
        // Equality is checked from both sides, because each side's own equals runs, and the hash
        // codes must match too.
        val same = instance(Kinds::class.java, *values.flatMap { it.toPair().toList() }.toTypedArray())
        assertEquals(jvm, same)
        assertEquals(same, jvm)
        assertEquals(jvm.hashCode(), same.hashCode())
        // Leaving out one member lets it take its default. Every Holder value differs from its
        // default (for example i = 3 against 0, f = NaN against 0f, za = [true] against []), so
        // both directions must be unequal.
        val other = instance(Kinds::class.java, *values.filterKeys { it != member }.flatMap { it.toPair().toList() }.toTypedArray())
        assertNotEquals(jvm, other)
        assertNotEquals(other, jvm)
    }

    @Test
    fun `toString, annotationType, renamed members, empty annotations and the cache marker`() {
        // toString must list every member in declaration order with the defaults filled in, arrays
        // in brackets and nested annotations in their own @ form.
        val made = instance(Kinds::class.java, "i", 3, "ia", listOf(1, 2), "str", "s") as java.lang.annotation.Annotation
        assertEquals(KINDS_TEXT, made.toString())
        assertEquals(Kinds::class.java, made.annotationType())
        // The implementation class carries the cache marker and Kotlin Metadata, both readable
        // through getAnnotation.
        assertNotNull(made.javaClass.getAnnotation(CachedAnnotationImplMarker::class.java))
        assertNotNull(made.javaClass.getAnnotation(Metadata::class.java))

        // Passes the member by its JVM name, jvmValue, and must match the JVM's instance from
        // Holder.
        val renamed = instance(Renamed::class.java, "jvmValue", 4)
        val jvm = Holder::class.java.getAnnotation(Renamed::class.java)
        assertEquals(jvm, renamed)
        assertEquals(jvm.hashCode(), renamed.hashCode())
        // The implementation also answers to the Kotlin name value, returning the same 4.
        assertEquals(4, renamed.javaClass.getMethod("value").also { it.isAccessible = true }.invoke(renamed))

        // Empty has no members, so every call returns the very same instance.
        assertSame(instance(Empty::class.java), instance(Empty::class.java))
        assertEquals(Empty(), instance(Empty::class.java))
    }

    companion object {
        const val KINDS_TEXT = "@invoke.kitty.ktindy.Kinds(z=false, b=0, c=a, s=0, i=3, j=0, f=0.0, d=0.0, str=s, e=RED, k=class java.lang.Object, " +
            "a=@invoke.kitty.ktindy.Inner(v=1), za=[], ba=[], ca=[], sa=[], ia=[1, 2], ja=[], fa=[], da=[], stra=[], ea=[], ka=[], aa=[])"
    }
}
