/*
 * Tests getOrCreateSpeciesClass, which turns a method type into a ContinuationImpl subclass with
 * one public field per parameter plus label. The stateMachine helper subclasses a species as a
 * hidden class, so those fields can be checked on a live instance. The tests check field names
 * (type letter plus index), sharing of one class across types of the same shape, and that racing
 * first requests agree on one class.
 */
package invoke.kitty.ktindy

import invoke.kitty.ktindy.internal.coroutines.getOrCreateSpeciesClass
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType.methodType
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.Opcodes.*
import org.objectweb.asm.Type

class SpeciesTest {
    // A state machine class over the species, as a compiled suspend function would define it.
    private fun stateMachine(species: Class<*>): Class<*> {
        val cw = ClassWriter(ClassWriter.COMPUTE_MAXS)
        val superName = Type.getInternalName(species)
        // The superclass is the species, so the machine inherits the parameter fields and label.
        cw.visit(V17, ACC_PUBLIC, "invoke/kitty/ktindy/StateMachine", null, superName, null)
        cw.visitMethod(ACC_PUBLIC, "<init>", "(Lkotlin/coroutines/Continuation;)V", null, null).apply {
            visitVarInsn(ALOAD, 0)
            visitVarInsn(ALOAD, 1)
            // Passes the completion on to the species constructor, which takes one Continuation.
            visitMethodInsn(INVOKESPECIAL, superName, "<init>", "(Lkotlin/coroutines/Continuation;)V", false)
            visitInsn(RETURN)
            visitMaxs(0, 0)
        }
        // Echoing the result is enough to give the abstract invokeSuspend a body.
        cw.visitMethod(ACC_PUBLIC, "invokeSuspend", "(Ljava/lang/Object;)Ljava/lang/Object;", null, null).apply {
            visitVarInsn(ALOAD, 1)
            visitInsn(ARETURN)
            visitMaxs(0, 0)
        }
        // defineHiddenClass requires the class's package to match the lookup's, hence
        // invoke/kitty/ktindy.
        return MethodHandles.lookup().defineHiddenClass(cw.toByteArray(), true).lookupClass()
    }

    @Test
    fun `a species class holds the parameters and starts at label -1`() {
        // Expected fields: String gives L$0, Short is widened to I$1, Long gives J$2, and
        // BooleanArray gives L$3.
        val species = getOrCreateSpeciesClass(methodType(Void.TYPE, String::class.java, Short::class.java, Long::class.java, BooleanArray::class.java))
        assertEquals("kotlin.coroutines.jvm.internal.ContinuationImpl", species.superclass.name)
        val machine = stateMachine(species).getConstructor(Continuation::class.java).newInstance(Continuation<Any?>(EmptyCoroutineContext) {})
        assertEquals(-1, species.getField("label").getInt(machine))
        species.getField("L\$0").set(machine, "s")
        // setInt on the Short parameter's field shows it is stored as an int.
        species.getField("I\$1").setInt(machine, 2)
        species.getField("J\$2").setLong(machine, 3L)
        species.getField("L\$3").set(machine, booleanArrayOf(true))
        assertEquals(listOf("s", 2, 3L), listOf("L\$0", "I\$1", "J\$2").map { species.getField(it).get(machine) })
        // No fields besides the four parameters and label are declared.
        assertEquals(setOf("L\$0", "I\$1", "J\$2", "L\$3", "label"), species.declaredFields.map { it.name }.toSet())
    }

    @Test
    fun `one species class per parameter shape`() {
        val shape = getOrCreateSpeciesClass(methodType(Void.TYPE, String::class.java, Byte::class.java, Double::class.java))
        // Same shape: String and IntArray both map to L, Byte and Char both to I, and the return
        // type is ignored.
        assertSame(shape, getOrCreateSpeciesClass(methodType(Int::class.java, IntArray::class.java, Char::class.java, Double::class.java)))
        // Order counts: Byte, String is I, L rather than L, I.
        assertNotSame(shape, getOrCreateSpeciesClass(methodType(Void.TYPE, Byte::class.java, String::class.java, Double::class.java)))
    }

    @Test
    fun `threads first asking for one shape at once all get its class`() {
        val pool = Executors.newFixedThreadPool(8)
        try {
            // Each round asks for a shape no other test uses: one to twenty float parameters.
            for (n in 1..20) {
                val type = methodType(Void.TYPE, List(n) { Float::class.java })
                // Every task waits on this latch, so all eight ask for the class at nearly the
                // same moment.
                val start = CountDownLatch(1)
                val results = List(8) { pool.submit<Class<*>> { start.await(); getOrCreateSpeciesClass(type) } }
                start.countDown()
                // All eight tasks must receive the same Class instance.
                assertEquals(1, results.map { it.get() }.toSet().size)
            }
        } finally {
            pool.shutdown()
        }
    }
}
