/*
 * Tests building Kotlin callable reference objects from method handles. Each test looks up handles
 * for a top-level declaration on the file facade or for a member of Box, then passes them to
 * reference() with a name, JVM signature, kind and arity. It casts the result to the matching
 * kotlin.reflect or function type and checks that calls reach the target and that the object
 * equals the compiler's own reference. The counter variable and Box.shared are shared mutable
 * state that the tests write through these references.
 */
package invoke.kitty.ktindy

import invoke.kitty.ktindy.internal.reference.CallableReferenceInfo
import invoke.kitty.ktindy.internal.reference.CallableReferenceInfo.Kind
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType.methodType
import kotlin.reflect.KMutableProperty0
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty0
import kotlin.reflect.KProperty1
import kotlin.reflect.KProperty2
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/**
 * The test reaches this through its static getCounter and setCounter accessors on the facade
 * class.
 */
var counter = 1

/**
 * Compiles to a static getTwice(String) on the facade, so one handle serves both the unbound
 * reference (arity 1) and the reference bound to "cd" (arity 0).
 */
val String.twice get() = this + this

fun greet(name: String) = "hi $name"

/**
 * The JVM method is void, yet the reference built over it is expected to return Unit.
 */
fun ignore(@Suppress("UNUSED_PARAMETER") value: String) {}

class Box(var value: Int) {
    @JvmField
    var field = "f"

    /**
     * The JVM getter is getPlusValue(int) on Box, taking both the Box and the Int receiver. That
     * gives arity 2 and KProperty2<Box, Int, Int>; after value is set to 4, get(box, 2) gives 2 +
     * 4 = 6.
     */
    val Int.plusValue get() = this + value

    fun add(x: Int) = value + x

    companion object {
        /**
         * A static field on Box itself, reached with findStaticGetter and findStaticSetter, with
         * no receiver.
         */
        @JvmField
        var shared = 5
    }
}

class ReferenceTest {
    private val lookup = MethodHandles.lookup()
    /**
     * The facade class that holds this file's top-level declarations as static members.
     */
    private val facade = Class.forName("invoke.kitty.ktindy.ReferenceTestKt")
    /**
     * Under JUnit's default per-method lifecycle, each test gets a fresh Box with value 3.
     */
    private val box = Box(3)

    // Generates the reference class and calls its factory, with the receiver when one is bound.
    private fun reference(
        kind: Kind, arity: Int, name: String, signature: String, target: MethodHandle, setter: MethodHandle? = null,
        receiver: Any? = null, owner: Class<*> = Box::class.java, flags: Int = 0, annotations: List<Annotation> = emptyList(),
    ): Any {
        // A bound reference's factory takes the receiver as one Any argument; an unbound one takes
        // none.
        val type = if (receiver == null) methodType(Function::class.java) else methodType(Function::class.java, Any::class.java)
        val factory = CallableReferenceInfo(owner, name, signature, kind, arity, flags).generateReferenceClass(lookup, type, target, setter, annotations)
        return if (receiver == null) factory.invoke() else factory.invoke(receiver)
    }

    @Test
    fun `a mutable top-level property reference`() {
        val getter = lookup.findStatic(facade, "getCounter", methodType(Int::class.java))
        val setter = lookup.findStatic(facade, "setCounter", methodType(Void.TYPE, Int::class.java))
        @Suppress("UNCHECKED_CAST")
        val property = reference(Kind.MUTABLE_PROPERTY, 0, "counter", "getCounter()I", getter, setter, owner = facade, flags = 1) as KMutableProperty0<Int>
        property.set(7)
        assertEquals(7, counter)
        assertEquals(7, property.get())
        // The generated object must equal the compiler-made ::counter.
        assertEquals(::counter, property)
    }

    @Test
    fun `function references call their target`() {
        val greet = reference(Kind.FUNCTION, 1, "greet", "greet(Ljava/lang/String;)Ljava/lang/String;", lookup.findStatic(facade, "greet", methodType(String::class.java, String::class.java)), owner = facade, flags = 1)
        assertEquals("hi x", (greet as (String) -> String)("x"))
        assertEquals(::greet, greet)
        val add = lookup.findVirtual(Box::class.java, "add", methodType(Int::class.java, Int::class.java))
        // Unbound, the Box receiver counts toward the arity: 2 = receiver + x, and 3 + 2 = 5.
        assertEquals(5, (reference(Kind.FUNCTION, 2, "add", "add(I)I", add) as (Box, Int) -> Int)(box, 2))
        // Bound to box, only x remains, so arity is 1 and 3 + 1 = 4.
        assertEquals(4, (reference(Kind.FUNCTION, 1, "add", "add(I)I", add, receiver = box) as (Int) -> Int)(1))
        val create = lookup.findConstructor(Box::class.java, methodType(Void.TYPE, Int::class.java))
        // A constructor handle goes by the name "<init>" with a void descriptor, but the reference
        // returns the new Box.
        assertEquals(9, (reference(Kind.FUNCTION, 1, "<init>", "<init>(I)V", create) as (Int) -> Box)(9).value)
        val ignore = lookup.findStatic(facade, "ignore", methodType(Void.TYPE, String::class.java))
        assertEquals(Unit, (reference(Kind.FUNCTION, 1, "ignore", "ignore(Ljava/lang/String;)V", ignore, owner = facade, flags = 1) as (String) -> Any?)("x"))
    }

    @Test
    @Suppress("UNCHECKED_CAST")
    fun `property routes through members, extensions and fields`() {
        val getValue = lookup.findVirtual(Box::class.java, "getValue", methodType(Int::class.java))
        val setValue = lookup.findVirtual(Box::class.java, "setValue", methodType(Void.TYPE, Int::class.java))
        val bound = reference(Kind.PROPERTY, 0, "value", "getValue()I", getValue, receiver = box) as KProperty0<Int>
        assertEquals(3, bound.get())
        assertEquals(box::value, bound)
        // Unbound and mutable: arity 1 for the Box, with the setter handle supplying set().
        val unbound = reference(Kind.MUTABLE_PROPERTY, 1, "value", "getValue()I", getValue, setValue) as KMutableProperty1<Box, Int>
        unbound.set(box, 4)
        assertEquals(4, unbound.get(box))

        val getTwice = lookup.findStatic(facade, "getTwice", methodType(String::class.java, String::class.java))
        assertEquals("abab", (reference(Kind.PROPERTY, 1, "twice", "getTwice(Ljava/lang/String;)Ljava/lang/String;", getTwice, owner = facade, flags = 1) as KProperty1<String, String>).get("ab"))
        assertEquals("cdcd", (reference(Kind.PROPERTY, 0, "twice", "getTwice(Ljava/lang/String;)Ljava/lang/String;", getTwice, receiver = "cd", owner = facade, flags = 1) as KProperty0<String>).get())

        val getPlusValue = lookup.findVirtual(Box::class.java, "getPlusValue", methodType(Int::class.java, Int::class.java))
        assertEquals(6, (reference(Kind.PROPERTY, 2, "plusValue", "getPlusValue(I)I", getPlusValue) as KProperty2<Box, Int, Int>).get(box, 2))

        // Bound field reference: set writes the JVM field directly, as box.field then shows.
        val field = reference(Kind.MUTABLE_PROPERTY, 0, "field", "getField()Ljava/lang/String;", lookup.findGetter(Box::class.java, "field", String::class.java),
            lookup.findSetter(Box::class.java, "field", String::class.java), receiver = box) as KMutableProperty0<String>
        field.set("g")
        assertEquals("g", box.field)
        assertEquals("g", field.get())
        val unboundField = reference(Kind.PROPERTY, 1, "field", "getField()Ljava/lang/String;", lookup.findGetter(Box::class.java, "field", String::class.java)) as KProperty1<Box, String>
        assertEquals("g", unboundField.get(box))
        // A static field needs no receiver, so arity is 0 even though the owner is Box.
        val shared = reference(Kind.MUTABLE_PROPERTY, 0, "shared", "getShared()I", lookup.findStaticGetter(Box::class.java, "shared", Int::class.java),
            lookup.findStaticSetter(Box::class.java, "shared", Int::class.java)) as KMutableProperty0<Int>
        shared.set(8)
        assertEquals(8, Box.shared)
        assertEquals(8, shared.get())
    }

    @Test
    fun `annotations are written on the reference class, and bad kinds refused`() {
        val getValue = lookup.findVirtual(Box::class.java, "getValue", methodType(Int::class.java))
        // enum, class and annotation arrays, and a primitive class; the JVM's instance compares first, as Kotlin's KClass equality takes int for Integer
        val kinds = Kinds(k = Int::class, ea = arrayOf(Color.GREEN, Color.RED), ka = arrayOf(String::class, Int::class), aa = arrayOf(Inner(3)))
        // Both annotations go on the generated class, which getAnnotation reads back.
        val annotated = reference(Kind.PROPERTY, 1, "value", "getValue()I", getValue, annotations = listOf(Marked(5, "m"), kinds))
        assertEquals(Marked(5, "m"), annotated.javaClass.getAnnotation(Marked::class.java))
        assertEquals(annotated.javaClass.getAnnotation(Kinds::class.java), kinds)
        val greet = lookup.findStatic(facade, "greet", methodType(String::class.java, String::class.java))
        val function = reference(Kind.FUNCTION, 1, "greet", "greet(Ljava/lang/String;)Ljava/lang/String;", greet, owner = facade, flags = 1, annotations = listOf(Marked(6), kinds))
        assertEquals(Marked(6), function.javaClass.getAnnotation(Marked::class.java))
        assertEquals(function.javaClass.getAnnotation(Kinds::class.java), kinds)
        // A PROPERTY kind given a setter handle is refused with IllegalArgumentException.
        assertThrows<IllegalArgumentException> { reference(Kind.PROPERTY, 1, "value", "getValue()I", getValue, getValue) }
        // An arity of 3 is refused for a property with IllegalStateException.
        assertThrows<IllegalStateException> { reference(Kind.PROPERTY, 3, "value", "getValue()I", getValue) }
    }
}
