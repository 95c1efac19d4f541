/*
 * Generates and caches abstract subclasses of Kotlin's `ContinuationImpl`, one per shape of a
 * `MethodType`'s parameters, each named from this file's class plus `$Species_` and a
 * one-character-per-parameter form. `getOrCreateSpeciesClass` first looks the class up through
 * `LOOKUP` and only on a miss, under a lock, builds the bytes with ASM and defines them through
 * the same lookup. Each generated class gets one public field per parameter and an int `label`,
 * which its constructor sets to -1. When `dump` is set, the bytes are also written under a
 * relative `DUMP_KTINDY_INTERNALS` directory.
 */
@file:JvmName("Continuations")

package invoke.kitty.ktindy.internal.coroutines

import invoke.kitty.ktindy.internal.OBJECT_TYPE
import invoke.kitty.ktindy.internal.dump
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.nio.file.Files
import java.nio.file.Paths
import kotlin.io.path.createParentDirectories
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type
import org.objectweb.asm.commons.InstructionAdapter

private val LOOKUP = MethodHandles.lookup()
/**
 * Binary name of this file's facade class, which prefixes every species name.
 */
private val LOCAL_NAME = LOOKUP.lookupClass().canonicalName

private const val KOTLIN_CONTINUATION_IMPL = "kotlin/coroutines/jvm/internal/ContinuationImpl"

@PublishedApi
internal fun getOrCreateSpeciesClass(type: MethodType): Class<*> {
    // For example, parameters (Object, int, String[], long) give "LILJ", so the lookup is for
    // "...Continuations$Species_LILJ".
    val desc = type.toDescriptor()
    return try {
        LOOKUP.findClass("$LOCAL_NAME\$Species_$desc")
    } catch (e: ClassNotFoundException) {
        // Threads that miss together define one at a time; a later one finds the class defined.
        synchronized(LOOKUP) {
            try {
                // The second lookup inside the lock matters because another thread may have
                // defined the class while this one waited, and defining the same name twice throws
                // a LinkageError.
                LOOKUP.findClass("$LOCAL_NAME\$Species_$desc")
            } catch (e: ClassNotFoundException) {
                createSpeciesClass(desc)
            }
        }
    }
}

// One character per parameter: references and arrays collapse to 'L', sub-int primitives to 'I'.
private fun MethodType.toDescriptor(): String {
    return parameterList().joinToString("") {
        // Long, float and double keep their own descriptor character 'J', 'F' and 'D'.
        when (it.descriptorString()[0]) {
            'L', '[' -> "L"
            'Z', 'C', 'B', 'S', 'I' -> "I"
            else -> "${it.descriptorString()[0]}"
        }
    }
}

@Suppress("ASM_VISITOR_NOT_IMPLEMENTED")
private fun createSpeciesClass(form: String): Class<*> {
    // Rebuilds a field descriptor from each form character: 'L' widens to Object, and the others
    // are already primitive descriptors.
    val variables = form.map {
        when (it) {
            'L' -> "Ljava/lang/Object;"
            else -> "$it"
        }
    }

    val cw = ClassWriter(ClassWriter.COMPUTE_MAXS)
    val name = LOCAL_NAME.replace('.', '/') + "\$Species_$form"
    // The class is abstract, so only subclasses of it are instantiated.
    cw.visit(
        Opcodes.V1_8,
        Opcodes.ACC_PUBLIC or Opcodes.ACC_SUPER or Opcodes.ACC_ABSTRACT or Opcodes.ACC_SYNTHETIC,
        name,
        null,
        KOTLIN_CONTINUATION_IMPL,
        null
    )

    // Field names are the form character, '$' and the position, so "LIJ" yields L$0 as Object, I$1
    // as int and J$2 as long.
    variables.forEachIndexed { index, it ->
        cw.visitField(
            Opcodes.ACC_PUBLIC, "${form[index]}\$$index",
            it, null, null
        )
    }
    cw.visitField(Opcodes.ACC_PUBLIC, "label", Type.INT_TYPE.descriptor, null, null)

    cw.visitMethod(Opcodes.ACC_PROTECTED, "<init>", "(Lkotlin/coroutines/Continuation;)V", null, null).apply {
        visitCode()
        val adapter = this as? InstructionAdapter ?: InstructionAdapter(this)
        adapter.load(0, OBJECT_TYPE)
        adapter.load(1, OBJECT_TYPE)
        adapter.invokespecial(KOTLIN_CONTINUATION_IMPL, "<init>", "(Lkotlin/coroutines/Continuation;)V", false)
        adapter.load(0, OBJECT_TYPE)
        adapter.iconst(-1)
        adapter.putfield(name, "label", Type.INT_TYPE.descriptor)
        // With VOID_TYPE this emits a plain RETURN.
        adapter.areturn(Type.VOID_TYPE)
        // COMPUTE_MAXS recomputes stack and locals, so the zeros only satisfy the call.
        visitMaxs(0, 0)
        visitEnd()
    }

    cw.toByteArray().also { classData ->
        if (dump) {
            val path = Paths.get("DUMP_KTINDY_INTERNALS/$name.class")
            if (!Files.isDirectory(path.parent)) {
                path.createParentDirectories()
            }
            Files.write(path, classData)
        }
        // The class lands in the lookup class's package, which is what lets the later `findClass`
        // calls resolve it.
        return LOOKUP.defineClass(classData)
    }
}
