/*
 * Runs bootstrap methods through real class-file instructions. Each call writes a class whose
 * static run executes a given body of instructions and returns the Object left on the stack. The
 * class is defined as a hidden class and run is invoked by reflection. bsm and constant build the
 * handles and dynamic constants that ldc and indy place into those instructions.
 */
package invoke.kitty.ktindy

import invoke.kitty.ktindy.internal.unboxOrCast
import java.lang.invoke.MethodHandles
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.ConstantDynamic
import org.objectweb.asm.Handle
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.commons.InstructionAdapter

// Test helper: plays compiled code, with a class whose static method runs the given instructions.
object Bytecode {
    /**
     * These are the two leading parameters that every bootstrap descriptor here shares.
     */
    private const val LOOKUP = "Ljava/lang/invoke/MethodHandles\$Lookup;Ljava/lang/String;"

    /**
     * This is kType's descriptor: classifier, Int flags and a trailing Object array of arguments.
     */
    val K_TYPE = bsm("invoke/kitty/ktindy/KTypeBootstrap", "kType", "(${LOOKUP}Ljava/lang/Object;Ljava/lang/Object;I[Ljava/lang/Object;)Ljava/lang/Object;")
    val ANNOTATION_INSTANCE = bsm("invoke/kitty/ktindy/AnnotationImplBootstrap", "annotationInstance", "(${LOOKUP}Ljava/lang/Class;[Ljava/lang/Object;)Ljava/lang/annotation/Annotation;")

    fun bsm(owner: String, name: String, desc: String) = Handle(Opcodes.H_INVOKESTATIC, owner, name, desc, false)

    fun constant(name: String, desc: String, bsm: Handle, vararg args: Any) = ConstantDynamic(name, desc, bsm, *args)

    // ldc of the constant, as compiled code loads it.
    fun ldc(constant: ConstantDynamic): Any? = run("()Ljava/lang/Object;") { visitLdcInsn(constant) }

    // invokedynamic with the given type, its arguments passed in as Objects and unboxed.
    fun indy(name: String, desc: String, bsm: Handle, vararg bsmArgs: Any, args: List<Any?> = emptyList()): Any? {
        val params = org.objectweb.asm.Type.getArgumentTypes(desc)
        // The invokedynamic arguments come in as an Object array in local 0. The loop pushes
        // element i for each parameter type in desc, unboxing or casting it to that type.
        return run("([Ljava/lang/Object;)Ljava/lang/Object;", args) {
            params.forEachIndexed { i, t ->
                visitVarInsn(Opcodes.ALOAD, 0)
                visitLdcInsn(i)
                visitInsn(Opcodes.AALOAD)
                unboxOrCast(InstructionAdapter(this), t)
            }
            visitInvokeDynamicInsn(name, desc, bsm, *bsmArgs)
        }
    }

    private fun run(desc: String, args: List<Any?>? = null, body: MethodVisitor.() -> Unit): Any? {
        val cw = ClassWriter(ClassWriter.COMPUTE_MAXS or ClassWriter.COMPUTE_FRAMES)
        cw.visit(Opcodes.V17, Opcodes.ACC_PUBLIC, "invoke/kitty/ktindy/Compiled", null, "java/lang/Object", null)
        cw.visitMethod(Opcodes.ACC_PUBLIC or Opcodes.ACC_STATIC, "run", desc, null, null).apply {
            visitCode()
            body()
            visitInsn(Opcodes.ARETURN)
            visitMaxs(0, 0)
            visitEnd()
        }
        // A hidden class is used so that every call can reuse the name Compiled without a clash;
        // true initialises it at once.
        val lookup = MethodHandles.lookup().defineHiddenClass(cw.toByteArray(), true)
        // run takes an Object array only when args were given, matching the descriptor indy uses.
        val method = lookup.lookupClass().getMethod("run", *(if (args == null) emptyArray() else arrayOf(Array<Any?>::class.java)))
        return if (args == null) method.invoke(null) else method.invoke(null, args.toTypedArray())
    }
}
