/*
 * Defines the bytecode-emitting phases used by Caller. Each phase writes instructions for a
 * cracked target member into a method visitor: loading or casting a bound receiver, allocating an
 * object for a constructor, invoking a method, or reading and writing a field.
 */
@file:JvmName("CallerKt")

package invoke.kitty.ktindy.internal.reference

import invoke.kitty.ktindy.internal.OBJECT_TYPE
import invoke.kitty.ktindy.internal.getInternalName
import invoke.kitty.ktindy.internal.unboxOrCast
import java.lang.invoke.MethodHandleInfo.REF_getField
import java.lang.invoke.MethodHandleInfo.REF_getStatic
import java.lang.invoke.MethodHandleInfo.REF_invokeInterface
import java.lang.invoke.MethodHandleInfo.REF_invokeSpecial
import java.lang.invoke.MethodHandleInfo.REF_invokeStatic
import java.lang.invoke.MethodHandleInfo.REF_invokeVirtual
import java.lang.invoke.MethodHandleInfo.REF_newInvokeSpecial
import java.lang.invoke.MethodHandleInfo.REF_putField
import java.lang.invoke.MethodHandleInfo.REF_putStatic
import org.objectweb.asm.Type

/**
 * These are slash-separated internal names of the classes that own the receiver field read by
 * BOUND_RECEIVER.
 */
internal const val KOTLIN_INTERNAL_CALLABLE_REFERENCE = "kotlin/jvm/internal/CallableReference"
internal const val KOTLIN_INTERNAL_ADAPTED_FUNCTION_REFERENCE = "kotlin/jvm/internal/AdaptedFunctionReference"

/*
 * Phases
 */

internal val BOUND_RECEIVER = CallPhase { mv, target, isAdapted ->
    mv.load(0, OBJECT_TYPE)
    // Slot 0 holds the reference object itself. The receiver field is typed Object, so a cast
    // phase must follow before the value can serve as the receiver.
    mv.getfield(
            if(isAdapted) KOTLIN_INTERNAL_ADAPTED_FUNCTION_REFERENCE else KOTLIN_INTERNAL_CALLABLE_REFERENCE,
            "receiver",
            OBJECT_TYPE.descriptor
    )
}

internal val CAST_BOUND_FOR_VIRTUAL = CallPhase { mv, target, isAdapted ->
    mv.checkcast(Type.getType(target.declaringClass))
}

internal val CAST_BOUND_FOR_EXTENSION = CallPhase { mv, target, isAdapted ->
    val type = Type.getType(target.methodType.parameterType(0))
    // An extension receiver is a parameter type that can be primitive, so the Object value goes
    // through unboxOrCast rather than a plain checkcast.
    unboxOrCast(mv, type)
}

internal val NEW = CallPhase { mv, target, isAdapted ->
    mv.anew(Type.getType(target.declaringClass))
    // The copy is consumed by the constructor's invokespecial, which leaves the other reference on
    // the stack as the result.
    mv.dup()
}

internal val INVOKE = CallPhase { mv, target, isAdapted ->
    val owner = target.declaringClass
    val name = target.name
    // For a constructor, the cracked type has a void return, which matches the <init> descriptor.
    // For instance methods, the cracked type excludes the receiver.
    val desc = target.methodType.descriptorString()

    when (target.referenceKind) {
        // We dispatch against the declaring class
        REF_invokeVirtual ->
            mv.invokevirtual(owner.getInternalName(), name, desc, owner.isInterface)
        REF_invokeStatic ->
            mv.invokestatic(owner.getInternalName(), name, desc, owner.isInterface)
        REF_invokeSpecial, REF_newInvokeSpecial ->
            mv.invokespecial(owner.getInternalName(), name, desc, owner.isInterface)
        REF_invokeInterface ->
            mv.invokeinterface(owner.getInternalName(), name, desc)
    }
}

internal val FIELD = CallPhase { mv, target, isAdapted ->
    val owner = target.declaringClass.getInternalName()
    val name = target.name
    // A get returns the field's type and a put takes it.
    val desc = target.methodType.run { if (parameterCount() == 0) returnType() else parameterType(0) }.descriptorString()

    when (target.referenceKind) {
        REF_getField -> mv.getfield(owner, name, desc)
        REF_getStatic -> mv.getstatic(owner, name, desc)
        REF_putField -> mv.putfield(owner, name, desc)
        REF_putStatic -> mv.putstatic(owner, name, desc)
    }
}
