/*
 * Writes and loads a one-method class at runtime and prints the two objects it returns. The two
 * bootstrap handles and the dynamic constant are built first, because the instructions refer to
 * them. The class bytes are then written and defined in this package. The static run method is
 * called last through reflection.
 */
package invoke.kitty.ktindy.example

import java.lang.invoke.MethodHandles
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.ConstantDynamic
import org.objectweb.asm.Handle
import org.objectweb.asm.Opcodes.*
import org.objectweb.asm.Type

annotation class Greeting(val text: String, val times: Int = 1)

/**
 * These are the two leading parameters that both bootstrap descriptors below share; each appends
 * its own parameters after them.
 */
private const val BSM_PREFIX = "(Ljava/lang/invoke/MethodHandles\$Lookup;Ljava/lang/String;"

/**
 * Does what compiled Kotlin does with ktindy: a generated class loads `List<String>?` with ldc of a
 * dynamic constant and makes a Greeting with invokedynamic, then the example prints both.
 */
fun main() {
    val kType = Handle(H_INVOKESTATIC, "invoke/kitty/ktindy/KTypeBootstrap", "kType",
        "${BSM_PREFIX}Ljava/lang/Object;Ljava/lang/Object;I[Ljava/lang/Object;)Ljava/lang/Object;", false)
    val annotationConstructor = Handle(H_INVOKESTATIC, "invoke/kitty/ktindy/AnnotationImplBootstrap", "annotationConstructor",
        "${BSM_PREFIX}Ljava/lang/invoke/MethodType;Ljava/lang/String;)Ljava/lang/invoke/CallSite;", false)
    // flags 1: nullable
    val listOfString = ConstantDynamic("typeOf", "Lkotlin/reflect/KType;", kType, Type.getType(List::class.java), 1, Type.getType(String::class.java))

    // COMPUTE_MAXS alone is enough here: run has no branches, so the class needs no stack map
    // frames.
    val cw = ClassWriter(ClassWriter.COMPUTE_MAXS)
    cw.visit(V17, ACC_PUBLIC, "invoke/kitty/ktindy/example/Compiled", null, "java/lang/Object", null)
    cw.visitMethod(ACC_PUBLIC or ACC_STATIC, "run", "()[Ljava/lang/Object;", null, null).apply {
        visitCode()
        visitInsn(ICONST_2)
        visitTypeInsn(ANEWARRAY, "java/lang/Object")
        // DUP keeps a copy of the array under each index and value, so after both AASTOREs only
        // the array is left for ARETURN.
        visitInsn(DUP)
        visitInsn(ICONST_0)
        visitLdcInsn(listOfString)
        visitInsn(AASTORE)
        visitInsn(DUP)
        visitInsn(ICONST_1)
        visitLdcInsn("hello")
        // The static argument "text" names the Greeting member that the String parameter fills;
        // times is not passed.
        visitInvokeDynamicInsn("create", "(Ljava/lang/String;)${Type.getDescriptor(Greeting::class.java)}", annotationConstructor, "text")
        visitInsn(AASTORE)
        visitInsn(ARETURN)
        visitMaxs(0, 0)
        visitEnd()
    }
    // Lookup.defineClass only accepts a class in the lookup's own package, which is why the
    // internal name sits in invoke/kitty/ktindy/example.
    val compiled = MethodHandles.lookup().defineClass(cw.toByteArray())
    // Element 0 is the KType and element 1 the Greeting, in the order the stores wrote them.
    val (type, greeting) = compiled.getMethod("run").invoke(null) as Array<*>
    println("KType: $type")
    println("Annotation: $greeting")
}
