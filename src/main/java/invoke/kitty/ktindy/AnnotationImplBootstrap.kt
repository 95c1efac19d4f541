/*
 * Builds instances of annotation interfaces at run time, either as invokedynamic call sites or
 * through a direct call. Both entry points read the annotation's member list and flags from
 * annotationData and ask getAnnotationConstructor for a constructor handle. That handle comes from
 * a generated implementation class, and it is cached per annotation class when the chosen lookup
 * may share it. annotationConstructor adapts the handle to the call site's argument order and
 * fills in defaults, while annotationInstance pairs name/value arguments and converts them with
 * convertTypes.
 */
package invoke.kitty.ktindy

import invoke.kitty.ktindy.internal.LOOKUP_CTOR
import invoke.kitty.ktindy.internal.canAccessClass
import invoke.kitty.ktindy.internal.noAnnotationCache
import invoke.kitty.ktindy.internal.annotation.AnnotationImplClassGenerator
import invoke.kitty.ktindy.internal.annotation.AnnotationValue
import invoke.kitty.ktindy.internal.annotation.annotationData

import java.lang.annotation.Annotation
import java.lang.invoke.CallSite
import java.lang.invoke.ConstantCallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.reflect.Array
import java.util.concurrent.ConcurrentHashMap

/**
 * Bootstrap class for generating implementations of annotations at runtime.
 *
 * These can be used to provide runtime instances of annotations (which normally aren't permitted),
 * or caching reusable instances of annotations at runtime.
 */
@Suppress("DEPRECATION")
object AnnotationImplBootstrap {

    /**
     * Fallback lookup for generating shared implementations when no lookup can be created on the
     * annotation type itself.
     */
    private val LOCAL_LOOKUP = MethodHandles.lookup()

    /**
     * One constructor handle per annotation class, reused by every caller whose lookup passes the
     * checks in getAnnotationConstructor.
     */
    private val ANNOTATION_CACHE: MutableMap<Class<*>, MethodHandle> = ConcurrentHashMap()

    /**
     * Bootstrap method whose call site returns the annotation type and takes one argument per name
     * in properties, in that order; unnamed members take their defaults.
     */
    @JvmStatic
    fun annotationConstructor(
        caller: MethodHandles.Lookup,
        name: String,
        methodType: MethodType,
        properties: String
    ): CallSite {
        val type = methodType.returnType()
        // Declared with var because values is narrowed below to the members still taking arguments
        // after defaults are bound.
        var (values, flags) = type.annotationData

        // The set keeps the first-seen order and drops empty segments and repeats, so "b;;a;b"
        // yields [b, a] and the call site must take two arguments.
        val argMapping = properties
            .split(';')
            .filterNotTo(mutableSetOf(), String::isEmpty)

        if (methodType.parameterCount() != argMapping.size)
            throw IllegalArgumentException("Incorrect argument count for annotation construtor: Expected ${argMapping.size} got ${methodType.parameterCount()}")

        // The code treats this handle's parameters as one per entry of values, in the same order.
        var handle = getAnnotationConstructor(caller, type, values, flags)
        if (values.isEmpty()) return ConstantCallSite(handle)

        // Example: members [a, b, c] with properties "c;a" give mapped [c, a].
        val mapped = values
            .filter { it.jvmName in argMapping }
            .sortedWith { a, b ->
                argMapping.indexOf(a.jvmName).compareTo(argMapping.indexOf(b.jvmName))
            }

        // This is true when members are missing as well as when they are reordered, so either case
        // leads to permuteArguments.
        val needsPermuteArguments = mapped != values
        if (mapped.size < values.size) {
            val a = values.toMutableList()

            for (member in values) {
                if (member !in mapped) {
                    // The index is taken in a rather than values, because each removal shifts
                    // later members left, just as insertArguments shrinks the handle's parameter
                    // list.
                    val index = a.indexOf(member)
                    handle = MethodHandles.insertArguments(
                        handle,
                        index,
                        member.default ?: run {
                            val name = if (member.kotlinName == member.jvmName) member.kotlinName
                            else "${member.jvmName} (${member.kotlinName})"

                            throw IllegalArgumentException("No argument or default value for annotation property $name")
                        }
                    )
                    a.removeAt(index)
                }
            }
            values = a
        }

        // Continuing the example, binding b's default leaves values [a, c], and the reorder array
        // is [1, 0], so a is taken from call argument 1 and c from call argument 0.
        if (needsPermuteArguments)
            handle = MethodHandles.permuteArguments(
                handle,
                methodType,
                *IntArray(values.size) { mapped.indexOf(values[it]) }
            )

        return ConstantCallSite(handle)
    }

    /**
     * Creates an instance of the annotation [type] with the specified properties at runtime.
     *
     * @param type The type of the [Annotation] annotation
     * @param arguments A list of names and values describing the properties of the annotation
     */
    @JvmStatic
    fun <A : Annotation> annotationInstance(
        caller: MethodHandles.Lookup,
        constantName: String = "_",
        type: Class<A>,
        vararg arguments: Any
    ): A {
        // arguments alternate property name and value, as in "value", 5.
        val (values, flags) = type.annotationData

        val ctor = getAnnotationConstructor(caller, type, values, flags)

        return when (values.size) {
            0 -> ctor.invoke() as A

            // With a single member, an empty arguments array means the default is used; otherwise
            // only the first name/value pair is read.
            1 ->
                ctor(
                    if (arguments.isEmpty())
                        values[0].default ?: throw IllegalArgumentException("No value provided for argument ${values[0].jvmName}")
                    else {
                        if (arguments[0] != values[0].jvmName)
                            throw IllegalArgumentException("No annotation property with name ${arguments[0]} exists")

                        convertTypes(arguments[1], values[0].typeClass)
                    }
                ) as A

            else -> {
                // A fresh object compared by identity marks slots that no argument named, as
                // distinct from any converted value.
                val defaultMarker = Any()

                val callArguments = ArrayList<Any?>(values.size).apply { repeat(values.size) { add(defaultMarker) } }

                var name: String? = null

                // A name is held until the next element arrives as its value; a later pair for the
                // same name overwrites the earlier one.
                for (arg in arguments) {
                    if (name != null) {
                        val index = values.indexOfFirst { it.jvmName == name }

                        if (index == -1)
                            throw IllegalArgumentException("No annotation property with name $name exists")

                        callArguments[index] = convertTypes(
                            arg,
                            values[index].typeClass
                        )
                        name = null
                    } else name = arg as? String ?: throw IllegalStateException("Expected property name found value")
                }

                // Each remaining marker is replaced by the member's default, and a member with no
                // default makes the call fail.
                if (callArguments.size > 8 || callArguments.any { it === defaultMarker }) {
                    var index = -1
                    callArguments.replaceAll {
                        index++
                        if (it === defaultMarker) values[index].default
                            ?: throw IllegalArgumentException("No value provided for argument ${values[index].jvmName}")
                        else it
                    }
                }

                // invokeWithArguments spreads the list into the handle's parameters in values
                // order.
                ctor.invokeWithArguments(callArguments) as A
            }
        }
    }

    /**
     * The constructor handle's parameters follow members' order.
     */
    @JvmStatic
    fun getAnnotationConstructor(
        caller: MethodHandles.Lookup,
        type: Class<*>,
        members: List<AnnotationValue>,
        flags: Int
    ): MethodHandle {
        // This tries to build a lookup on the annotation type itself; any exception falls back to
        // LOCAL_LOOKUP.
        val lookup = LOOKUP_CTOR?.run {
            try {
                newInstance(type) as MethodHandles.Lookup
            } catch (e: Exception) {
                null
            }
        } ?: LOCAL_LOOKUP

        // Only share a cached implementation when the lookup can reach the type and its class loader
        if (
            noAnnotationCache ||
            !lookup.canAccessClass(type) ||
            !type.classLoader.isSameOrParentOf(lookup.lookupClass()?.classLoader)
        )
            // The uncached class is generated with the caller's lookup and with the CACHED bit
            // cleared from flags.
            return AnnotationImplClassGenerator(caller, type, members, flags and AnnotationImplClassGenerator.CACHED.inv()).generate()

        // The key is only the class, so once an entry exists, later members and flags arguments
        // are not consulted.
        return ANNOTATION_CACHE.getOrPut(type) {
            AnnotationImplClassGenerator(
                lookup,
                type,
                members,
                flags or AnnotationImplClassGenerator.CACHED
            ).generate()
        }
    }

    /**
     * Lists become arrays of the target's component type, with elements converted recursively and
     * nulls left as null.
     */
    internal fun convertTypes(obj: Any?, target: Class<*>): Any =
        if (obj is List<*> && target.isArray) Array.newInstance(target.componentType, obj.size).also {
            obj.forEachIndexed { i, a -> Array.set(it, i, a?.let { convertTypes(a, target.componentType) }) }
        } else if (obj is Number) {
            when (target) {
                // Any number whose integer part is at least 1 becomes true, so 0.9 gives false and
                // 2 gives true.
                Boolean::class.java, Boolean::class.javaObjectType -> obj.toInt() >= 1
                Byte::class.java, Byte::class.javaObjectType -> obj.toByte()
                // The integer value is taken as the character code, so 65 gives 'A'.
                Char::class.java, Char::class.javaObjectType -> obj.toInt().toChar()
                Short::class.java, Short::class.javaObjectType -> obj.toShort()
                Int::class.java, Int::class.javaObjectType -> obj.toInt()
                Long::class.java, Long::class.javaObjectType -> obj.toLong()
                Float::class.java, Float::class.javaObjectType -> obj.toFloat()
                Double::class.java, Double::class.javaObjectType -> obj.toDouble()
                else -> target.cast(obj)
            }
        } else if (target.isPrimitive) obj!! // Class.cast never takes a wrapper for a primitive class
        else target.cast(obj)

    /**
     * A null receiver stands for the bootstrap loader and counts as an ancestor of every loader;
     * otherwise the method walks other's parent chain until it finds this loader or reaches the
     * top.
     */
    private tailrec fun ClassLoader?.isSameOrParentOf(other: ClassLoader?): Boolean {
        return if (this == other) true
        else if (this == null) true
        else if (other == null) false
        else isSameOrParentOf(other.parent ?: return false)
    }

    /**
     * A bootstrap method for generating an implementation for an annotation.
     *
     * This can generate annotation implementations of any accessible [Annotation], and allows callers to specify
     * the values of any properties that do not have defaults.
     *
     * @param name The name of the dynamic call site.
     * @param methodType The called type of the call site
     * @param argMapping Constructor argument names for the annotation
     */
    @JvmStatic
    @Deprecated(message = "Old version of the method", level = DeprecationLevel.HIDDEN)
    fun annotationImplFactory(
        caller: MethodHandles.Lookup,
        name: String,
        methodType: MethodType,
        vararg argMapping: String
    ): CallSite =
        annotationConstructor(caller, name, methodType, argMapping.joinToString(";"))

}
