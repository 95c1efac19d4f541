package invoke.kitty.ktindy.internal.reference

import invoke.kitty.ktindy.internal.OBJECT_TYPE

import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandleInfo
import java.lang.invoke.MethodHandles.Lookup
import java.lang.invoke.MethodType

import kotlin.jvm.internal.FunctionReferenceImpl

import org.objectweb.asm.Opcodes.ACC_FINAL
import org.objectweb.asm.Opcodes.ACC_PUBLIC
import org.objectweb.asm.Type

/**
 * A FunctionReferenceImpl subclass implementing the FunctionN of its arity, whose invoke calls the
 * target by the route that Caller.of picks: static, virtual, bound receiver or constructor.
 */
internal class FunctionReferenceGenerator(
    caller: Lookup,
    name: String,
    factoryMethodType: MethodType,
    private val signature: String,
    private val arity: Int,
    private val flags: Int,
    private val ownerClass: Class<*>,
    private val target: MethodHandleInfo,
    annotations: List<Annotation>
) : CallableReferenceImplGenerator(caller, name, 0, factoryMethodType, annotations) {
    override val superClass: Type = Type.getType(FunctionReferenceImpl::class.java)
    override val superInterfaces: List<Type> = listOf(Type.getObjectType("kotlin/jvm/functions/Function$arity"))

    override fun generate(): MethodHandle {
        val cw = generateBase {
            // this, the arity, the receiver if bound, then owner class, name, signature and flags,
            // as FunctionReferenceImpl's constructors take them
            load(0, OBJECT_TYPE)
            iconst(arity)
            if (hasBoundReceiver) load(1, OBJECT_TYPE)
            aconst(Type.getType(ownerClass))
            aconst(name)
            aconst(signature)
            iconst(flags)
            val receiver = if (hasBoundReceiver) "Ljava/lang/Object;" else ""
            invokespecial(superClass.internalName, "<init>", "(I${receiver}Ljava/lang/Class;Ljava/lang/String;Ljava/lang/String;I)V", false)
            areturn(Type.VOID_TYPE)
        }
        cw.visitMethod(ACC_PUBLIC or ACC_FINAL, "invoke", MethodType.genericMethodType(arity).descriptorString(), null, null)
            .generateCall(OBJECT_TYPE, Caller.of(target.referenceKind, hasBoundReceiver), target)
        return defineClass(cw)
    }
}
