/*
 * Bootstrap methods that build kotlin.reflect type objects from constant arguments: kType
 * assembles a KType or KTypeProjection, kTypeParameter a KTypeParameter, and starProjection
 * returns the star projection. When kType is given a MethodType, as for invokedynamic, it returns
 * a ConstantCallSite. When given a Class, as for a dynamic constant, it returns the bare value.
 * The kind-coded kTypeParameter turns a callable-reference string into a container and passes it
 * on to the plain overload.
 */
@file:JvmName("KTypeBootstrap")

package invoke.kitty.ktindy

import invoke.kitty.ktindy.internal.ArrayBackedListIterator
import invoke.kitty.ktindy.internal.reference.CallableReferenceInfo
import invoke.kitty.ktindy.internal.type.TypeFactory
import java.lang.constant.ClassDesc
import java.lang.invoke.ConstantCallSite
import java.lang.invoke.MethodHandles.Lookup
import java.lang.invoke.MethodHandles.constant
import java.lang.invoke.MethodType
import kotlin.jvm.internal.Reflection.nothingType
import kotlin.jvm.internal.Reflection.nullableTypeOf
import kotlin.jvm.internal.Reflection.setUpperBounds
import kotlin.jvm.internal.Reflection.typeOf
import kotlin.jvm.internal.Reflection.typeParameter
import kotlin.reflect.KClassifier
import kotlin.reflect.KType
import kotlin.reflect.KTypeParameter
import kotlin.reflect.KTypeProjection
import kotlin.reflect.KVariance

// @formatter:off
const val PLATFORM_TYPE_MARKER = "<flexible>"
const val STAR_PROJECTION_MARKER = "<*>"

/**
 * Public flag bits passed through to TypeFactory; each has its own bit, so callers combine them
 * with or.
 */
const val FLAG_NULLABLE              = 1 shl 0
const val FLAG_MUTABLE_COLLECTION    = 1 shl 1
const val FLAG_NOTHING_TYPE          = 1 shl 2
const val FLAG_SUSPEND_FUNCTION_TYPE = 1 shl 3
const val FLAG_ANY_INTERSECTION      = 1 shl 4
const val FLAG_RAW_TYPE              = 1 shl 5

/**
 * These variance bits are read only by kType for typeProjectionOf. They sit at the top of the int
 * so they never overlap the public flags above.
 */
private const val FLAG_IN  = 1 shl 31
private const val FLAG_OUT = 1 shl 30
// @formatter:on

@Suppress("UNUSED")
fun kType(caller: Lookup, name: String, rt: Any, classifier: Any, flags: Int, vararg args: Any): Any {
    val isIndy = rt is MethodType
    check(!isIndy || rt.parameterCount() == 0) { "MethodType return type must take 0 arguments" }
    val rt = if (rt is MethodType) rt.returnType() else rt as Class<*>

    val iter = ArrayBackedListIterator.of(args)
    // Leading annotations are collected until the first non-annotation. previous() steps back over
    // that argument so the loop below starts on it.
    val annotations: List<Annotation> = if (args.getOrNull(0) is Annotation) {
        buildList {
            while (iter.hasNext()) {
                val a = iter.next()
                if (a !is Annotation) {
                    iter.previous()
                    break
                }
                add(a)
            }
        }
    } else emptyList()
    val arguments: List<KTypeProjection> = if (!iter.hasNext()) emptyList() else buildList {
        while (iter.hasNext()) {
            // Each argument is normalized in stages: the star marker becomes STAR, a Class becomes
            // its KType, and a KType becomes an invariant projection. Anything still not a
            // projection fails, so String::class.java ends as an invariant String projection.
            var arg: Any = iter.next().let<_, Any> { if (it == STAR_PROJECTION_MARKER) KTypeProjection.STAR else it }
            arg = (arg as? Class<*>)?.let(::typeOf) ?: arg
            arg = (arg as? KType)?.let(KTypeProjection::invariant) ?: arg
            require(arg is KTypeProjection) { "Invalid argument found '$arg'" }
            add(arg)
        }
    }
    val t = if (classifier == PLATFORM_TYPE_MARKER) {
        // The two arguments are the lower and upper bound. A star projection has a null type, so
        // it falls back to Nothing or Any?. Fewer than two arguments throws
        // IndexOutOfBoundsException.
        TypeFactory.Impl.createPlatformType(arguments[0].type ?: NOTHING_TYPE, arguments[1].type ?: ANY_N_TYPE, flags)
    } else {
        // A String classifier other than the platform marker is taken as the name of an unresolved
        // type parameter.
        if (classifier is String) throw BootstrapMethodError("""
                The classifier passed to typeOf bootstrap represents type parameter '$classifier' that was supposed to be reified but clearly it wasn't.
                Please ensure you are using the ktindy compiler plugin and report this error to me @ https://code.example/maintainer/ktindy
            """.trimIndent())
        val classifier = (classifier as? Class<*>)?.kotlin
            ?: classifier as? KClassifier
            ?: error("Classifier must be a classifier, was $classifier")
        TypeFactory.Impl.createType(classifier, flags, arguments, annotations)
    }
    val r: Any = when (rt) {
        KType::class.java -> t
        KTypeProjection::class.java -> KTypeProjection(
            when (name) {
                "out" -> KVariance.OUT
                "in" -> KVariance.IN
                "invariant", "_" -> KVariance.INVARIANT
                "typeProjectionOf" -> when (flags and (FLAG_IN or FLAG_OUT)) {
                    FLAG_IN -> KVariance.IN
                    FLAG_OUT -> KVariance.OUT
                    else -> KVariance.INVARIANT
                }
                else -> KVariance.INVARIANT
            }, t
        )
        else -> error("Return type must be either KType or KTypeProjection")
    }
    return if (isIndy) ConstantCallSite(constant(rt, r)) else r
}

@Suppress("UNUSED")
fun starProjection(caller: Lookup, name: String, rt: Class<*>) = KTypeProjection.STAR

@Suppress("UNUSED")
fun kTypeParameter(
    caller: Lookup, name: String, rt: Class<*>,
    container: Any, flags: Int, vararg upperBounds: KType
): KTypeParameter {
    val container = (container as? Class<*>)?.kotlin ?: container
    // The low two bits hold variance and bit 2 holds reification, so flags 6 gives an OUT, reified
    // parameter and flags 3 falls to INVARIANT.
    val variance = when (flags and 3) {
        1 -> KVariance.IN
        2 -> KVariance.OUT
        else -> KVariance.INVARIANT
    }
    val isReified = (flags and 4) != 0
    return typeParameter(container, name, variance, isReified).also { if (upperBounds.isNotEmpty()) setUpperBounds(it, *upperBounds) }
}

/**
 * The form that KTypeParameterDesc describes, with a kind code first. Kind -1 hands a class
 * container on. Any other kind reads the string that the desc CallableReferenceInfo.toInfoString
 * writes (owner descriptor, name, JVM name with descriptor, flags in hex) into a callable reference:
 * kinds 0 to 5 are the property kinds in CallableReferenceKind's order, of arity kind / 2 and
 * mutable when odd; 6 + n is a function of arity n.
 */
@Suppress("UNUSED")
fun kTypeParameter(
    caller: Lookup, name: String, rt: Class<*>,
    kind: Int, container: Any, flags: Int, vararg upperBounds: KType
): KTypeParameter {
    val container = if (kind < 0) container else {
        // The string splits on dots into owner descriptor, name, signature and hex flags. Extra
        // parts are ignored, and fewer than four throws.
        val (owner, callableName, signature, callableFlags) = (container as String).split('.')
        CallableReferenceInfo(
            ClassDesc.ofDescriptor(owner).resolveConstantDesc(caller) as Class<*>,
            callableName,
            signature,
            when {
                // Kind decides the callable shape: 3 gives a mutable property of arity 1, and 8
                // gives a function of arity 2.
                kind >= 6 -> CallableReferenceInfo.Kind.FUNCTION
                kind % 2 == 1 -> CallableReferenceInfo.Kind.MUTABLE_PROPERTY
                else -> CallableReferenceInfo.Kind.PROPERTY
            },
            if (kind >= 6) kind - 6 else kind / 2,
            callableFlags.toInt(16)
        ).toCallableReference()
    }
    return kTypeParameter(caller, name, rt, container, flags, *upperBounds)
}

/**
 * Fallback bounds for a platform type whose argument is a star projection.
 */
private val ANY_N_TYPE = nullableTypeOf(Any::class.java)
private val NOTHING_TYPE = nothingType(typeOf(Void::class.java))
