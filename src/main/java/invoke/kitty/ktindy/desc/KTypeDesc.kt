package invoke.kitty.ktindy.desc

import invoke.kitty.ktindy.FLAG_MUTABLE_COLLECTION
import invoke.kitty.ktindy.FLAG_NOTHING_TYPE
import invoke.kitty.ktindy.FLAG_NULLABLE
import invoke.kitty.ktindy.kType
import java.lang.constant.ConstantDesc
import java.lang.constant.ConstantDescs
import java.lang.constant.DynamicConstantDesc
import java.lang.invoke.MethodHandles
import kotlin.reflect.KType

/**
 * Symbolic constant for a [kotlin.reflect.KType] instance.
 *
 * @property classifier The classifier of this type. A constant desc whose value is either
 * [java.lang.Class] or [kotlin.reflect.KTypeParameter]
 * @property flags The encoded flags of this type
 * @property arguments The type projections of this type
 */
@ExperimentalConstantDescs
data class KTypeDesc internal constructor(
    val classifier: ConstantDesc,
    internal val flags: Int,
    val arguments: List<KTypeProjectionDesc>,
    val annotations: List<AnnotationDesc<*>>
) : DynamicConstantDesc<KType>(
    KtIndyHandleDescs.TYPE_OF,
    "typeOf",
    KtIndyHandleDescs.CD_KType,
    classifier,
    flags as java.lang.Integer,
    *annotations.toTypedArray(),
    *arguments.toTypedArray()
) {
    override fun resolveConstantDesc(lookup: MethodHandles.Lookup): KType {
        // Resolves each desc with the lookup and calls the bootstrap directly, passing annotations
        // ahead of arguments as kType reads them.
        val args = (annotations + arguments).map { it.resolveConstantDesc(lookup) }
        return kType(lookup, constantName(), KType::class.java, classifier.resolveConstantDesc(lookup), flags, *args.toTypedArray()) as KType
    }

    /**
     * PublishedApi lets the public inline KTypeDesc factories call this internal constructor.
     */
    class Builder @PublishedApi internal constructor(
        val classifier: ConstantDesc,
        val arguments: List<KTypeProjectionDesc>
    ) {
        val annotations: MutableList<AnnotationDesc<*>> = ArrayList()
        /**
         * Bit 0 means nullable, bit 1 mutable collection and bit 2 Nothing. For example, nullable
         * plus mutableCollection gives 3. Setters only OR bits, so repeat calls change nothing.
         */
        private var flags: Int = 0

        fun mutableCollection() {
            flags = flags or FLAG_MUTABLE_COLLECTION
        }

        fun nullable() {
            flags = flags or FLAG_NULLABLE
        }

        fun nothing() {
            // Nothing is carried by the Void classifier, so any other classifier fails with
            // IllegalStateException.
            check(classifier == ConstantDescs.CD_Void) {
                "Nothing flag can only be set on type classified by java.lang.Void"
            }
            flags = flags or FLAG_NOTHING_TYPE
        }

        @PublishedApi
        internal fun build(): KTypeDesc {
            return KTypeDesc(classifier, flags, arguments, annotations)
        }
    }
}
