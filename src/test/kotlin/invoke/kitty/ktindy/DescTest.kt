/*
 * Checks the java.lang.constant descriptions of Kotlin types, projections, type parameters,
 * annotations and bootstrap handles. resolve resolves each desc directly and again through its
 * bootstrap, as a class-file constant would be, and requires both results to agree. The result is
 * then compared with typeOf or with values read through reflection.
 */
@file:OptIn(ExperimentalConstantDescs::class)

package invoke.kitty.ktindy

import invoke.kitty.ktindy.desc.AnnotationDesc
import invoke.kitty.ktindy.desc.CallableReferenceInfo
import invoke.kitty.ktindy.desc.CallableReferenceKind
import invoke.kitty.ktindy.desc.ExperimentalConstantDescs
import invoke.kitty.ktindy.desc.KTypeDesc
import invoke.kitty.ktindy.desc.KTypeParameterDesc
import invoke.kitty.ktindy.desc.KTypeProjectionDesc
import invoke.kitty.ktindy.desc.KTypeProjectionDesc.Companion.In
import invoke.kitty.ktindy.desc.KTypeProjectionDesc.Companion.Out
import invoke.kitty.ktindy.desc.KTypeProjectionDesc.Companion.invariant
import invoke.kitty.ktindy.desc.KtIndyHandleDescs
import java.lang.constant.ClassDesc
import java.lang.constant.ConstantDescs.CD_Integer
import java.lang.constant.ConstantDescs.CD_String
import java.lang.constant.DynamicConstantDesc
import java.lang.constant.MethodTypeDesc
import java.lang.invoke.MethodHandles
import kotlin.reflect.KTypeParameter
import kotlin.reflect.KTypeProjection
import kotlin.reflect.typeOf
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/**
 * T's bound of CharSequence is what the type parameter found through OfCallable must report; the
 * function sits in the class DescTestKt.
 */
fun <T : CharSequence> describedFunction(t: T) = t

class DescTest {
    private val lookup = MethodHandles.lookup()
    private val list = ClassDesc.of("java.util.List")

    // Resolves the desc itself and as a class-file constant would, through its bootstrap, and
    // checks that both agree.
    private fun resolve(desc: DynamicConstantDesc<*>): Any? {
        val own = desc.resolveConstantDesc(lookup)
        val constant = DynamicConstantDesc.ofCanonical<Any>(desc.bootstrapMethod(), desc.constantName(), desc.constantType(), desc.bootstrapArgs())
        assertEquals(own, constant.resolveConstantDesc(lookup))
        return own
    }

    @Test
    fun `type descs resolve to the same value both ways`() {
        // Out and In wrap a type desc as a projection; the block marks the type nullable and
        // mutable, giving MutableList<in String>?.
        assertEquals(typeOf<List<out String>>(), resolve(KTypeDesc(list, KTypeDesc(CD_String).Out)))
        assertEquals(typeOf<MutableList<in String>?>(), resolve(KTypeDesc(list, KTypeDesc(CD_String).In) { nullable(); mutableCollection() }))
        assertEquals(typeOf<List<*>>(), resolve(KTypeDesc(list, KTypeProjectionDesc.Star)))
        assertEquals(KTypeProjection.invariant(typeOf<String>()), resolve(KTypeDesc(CD_String).invariant))
        assertEquals(typeOf<Any>(), resolve(KtIndyHandleDescs.CD_Any))
        assertEquals(typeOf<Any?>(), resolve(KtIndyHandleDescs.CD_Nullable_Any))
        assertEquals(typeOf<List<Nothing>>().arguments[0].type, resolve(KtIndyHandleDescs.CD_Nothing))
        assertEquals(typeOf<List<Nothing?>>().arguments[0].type, resolve(KtIndyHandleDescs.CD_Nullable_Nothing))
        val marked = AnnotationDesc<Marked>(ClassDesc.of(Marked::class.java.name), mapOf("level" to 7 as Integer))
        // The annotation desc sets level to 7, and the resolved type must carry Marked(7) with tag
        // left at its default.
        val annotated = KTypeDesc(CD_String) { annotations += marked }
        assertEquals(listOf(Marked(7)), (resolve(annotated) as kotlin.reflect.KType).annotations)
    }

    @Test
    fun `type parameter descs name their container`() {
        val element = resolve(KTypeParameterDesc.OfClass(list, "E")) as KTypeParameter
        assertEquals("E", element.name)
        // A type desc built on a type parameter desc resolves to a KType whose classifier equals
        // the parameter resolved on its own.
        assertEquals(element, (resolve(KTypeDesc(KTypeParameterDesc.OfClass(list, "E"))) as kotlin.reflect.KType).classifier)
        val info = CallableReferenceInfo(
            CallableReferenceKind.Function(1), ClassDesc.of("invoke.kitty.ktindy.DescTestKt"), "describedFunction", "describedFunction",
            MethodTypeDesc.ofDescriptor("(Ljava/lang/CharSequence;)Ljava/lang/CharSequence;"), CallableReferenceInfo.TOP_LEVEL,
        )
        val t = resolve(KTypeParameterDesc.OfCallable(info, "T")) as KTypeParameter
        assertEquals(listOf(typeOf<CharSequence>()), t.upperBounds)
    }

    @Test
    fun `handle descs name real methods and nothing needs Void`() {
        // Resolving each handle desc looks up its method, so a wrong owner, name or descriptor
        // would throw here.
        for (handle in listOf(KtIndyHandleDescs.TYPE_OF, KtIndyHandleDescs.STAR_PROJECTION, KtIndyHandleDescs.TYPE_PARAMETER, KtIndyHandleDescs.ANNOTATION_INSTANCE, KtIndyHandleDescs.ANNOTATION_CONSTRUCTOR))
            handle.resolveConstantDesc(lookup)
        // Marking a type as Nothing is refused when its class is not Void.
        assertThrows<IllegalStateException> { KTypeDesc(CD_Integer) { nothing() } }
    }
}
