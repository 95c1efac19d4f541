/*
 * Builds a JVM class at runtime that extends one of Kotlin's property-reference implementation
 * classes, chosen by arity and kind. Its constructor passes the optional bound receiver, owner
 * class, name, signature and flags on to the superclass constructor. A `get` method calls the
 * getter handle, and a `set` method calls the setter handle when there is one. The given
 * annotations are copied onto the class as runtime-visible annotations. `generate()` then hands
 * the finished bytes to `defineClass` and returns the resulting handle.
 */
package invoke.kitty.ktindy.internal.reference

import invoke.kitty.ktindy.internal.OBJECT_TYPE

import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandleInfo
import java.lang.invoke.MethodHandles.Lookup
import java.lang.invoke.MethodType

import kotlin.jvm.internal.MutablePropertyReference0Impl
import kotlin.jvm.internal.MutablePropertyReference1Impl
import kotlin.jvm.internal.MutablePropertyReference2Impl
import kotlin.jvm.internal.PropertyReference0Impl
import kotlin.jvm.internal.PropertyReference1Impl
import kotlin.jvm.internal.PropertyReference2Impl

import org.objectweb.asm.ClassWriter
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Opcodes.ACC_FINAL
import org.objectweb.asm.Opcodes.ACC_PUBLIC
import org.objectweb.asm.Type
import org.objectweb.asm.commons.InstructionAdapter

internal class PropertyReferenceGenerator(
    caller: Lookup,
    name: String,
    factoryMethodType: MethodType,
    private val signature: String,
    arity: Int,
    kind: Int,
    private val flags: Int,
    private val ownerClass: Class<*>,
    private val getterHandle: MethodHandleInfo,
    private val setterHandle: MethodHandleInfo?,
    annotations: List<Annotation>
) : CallableReferenceImplGenerator(caller, name, 0, factoryMethodType, annotations) {
    /**
     * Kind 2 marks a mutable property, and any other kind is read-only; together with a non-null
     * setter handle, this decides whether `set` is emitted.
     */
    private val mutable = kind == 2
    /**
     * Packs arity and kind into one index. For example, arity 1 with kind 2 gives 1*2+2 = 4, which
     * selects MutablePropertyReference1Impl. Only arity 0 to 2 with kind 1 or 2 map to a class;
     * any other pair fails here, during construction.
     */
    private val referenceClass = when (arity * 2 + kind) {
        1 -> PropertyReference0Impl::class.java
        2 -> MutablePropertyReference0Impl::class.java
        3 -> PropertyReference1Impl::class.java
        4 -> MutablePropertyReference1Impl::class.java
        5 -> PropertyReference2Impl::class.java
        6 -> MutablePropertyReference2Impl::class.java
        else -> error("")
    }
    override val superClass: Type = Type.getType(referenceClass)
    /**
     * The erased getter takes `arity` Object parameters and returns Object, so arity 1 gives
     * (Object)Object.
     */
    private val getterType = MethodType.genericMethodType(arity)
    /**
     * The setter adds one more Object for the new value and returns void, so arity 1 gives
     * (Object,Object)V.
     */
    private val setterType = MethodType.genericMethodType(arity + 1).changeReturnType(Void.TYPE)

    override fun generate(): MethodHandle {
        // With a bound receiver, the superclass constructor takes that receiver as an extra
        // leading Object before the class, name, signature and flags.
        val superCtorType = if (hasBoundReceiver)
            "(Ljava/lang/Object;Ljava/lang/Class;Ljava/lang/String;Ljava/lang/String;I)V"
        else
            "(Ljava/lang/Class;Ljava/lang/String;Ljava/lang/String;I)V"
        val cw = ClassWriter(ClassWriter.COMPUTE_MAXS)
        cw.visit(
            Opcodes.V16,
            Opcodes.ACC_SUPER or Opcodes.ACC_FINAL,
            thisClass.internalName,
            null,
            superClass.internalName,
            superInterfaces.map { it.internalName }.toTypedArray()
        )

        // The constructor takes the receiver only when it is bound. The descriptor must agree with
        // the argument loads below, or the class fails verification.
        cw.visitMethod(ACC_PUBLIC, "<init>", if (hasBoundReceiver) "(Ljava/lang/Object;)V" else "()V", null, null)
            .run {
                visitCode()
                (this as? InstructionAdapter ?: InstructionAdapter(this)).run {
                    load(0, OBJECT_TYPE)
                    if (hasBoundReceiver) {
                        load(1, OBJECT_TYPE)
                    }
                    aconst(Type.getType(ownerClass))
                    aconst(name)
                    aconst(signature)
                    aconst(flags)
                    // Stack order is this, then the optional receiver, then owner class, name,
                    // signature and flags, which matches `superCtorType`.
                    invokespecial(superClass.internalName, "<init>", superCtorType, false)
                    areturn(Type.VOID_TYPE)
                }
                visitMaxs(0, 0)
                visitEnd()
            }

        annotations.forEach {
            val desc = it.annotationClass.java.descriptorString()
            val av = cw.visitAnnotation(desc, true)
            generateAnnotation(av, it)
        }

        // `get` is emitted for every property; `Caller.of` picks the call shape from the getter's
        // reference kind and whether a receiver is bound.
        cw.visitMethod(ACC_PUBLIC or ACC_FINAL, "get", getterType.descriptorString(), null, null)
            .generateCall(OBJECT_TYPE, Caller.of(getterHandle.referenceKind, hasBoundReceiver), getterHandle)


        if (setterHandle != null && mutable) {
            cw.visitMethod(ACC_PUBLIC or ACC_FINAL, "set", setterType.descriptorString(), null, null)
                .generateCall(Type.VOID_TYPE, Caller.of(setterHandle.referenceKind, hasBoundReceiver), setterHandle)
        }

        // `defineClass` turns the written class into the handle returned to the caller.
        return defineClass(cw)
    }
}
