/*
 * Holds constant descriptors for the bootstrap classes, reflection types and bootstrap method
 * handles used by the ktindy descriptor classes. The handle descriptors name static methods on the
 * two bootstrap classes from KtIndySupport. Those class descriptors are declared first because
 * later fields in the object read them during initialization. The last four fields are ready-made
 * KTypeDesc values for Any and Nothing and their nullable forms.
 */
package invoke.kitty.ktindy.desc

import invoke.kitty.ktindy.internal.KtIndySupport
import java.lang.annotation.Annotation
import java.lang.constant.ClassDesc
import java.lang.constant.ConstantDescs.CD_CallSite
import java.lang.constant.ConstantDescs.CD_Class
import java.lang.constant.ConstantDescs.CD_MethodHandles_Lookup
import java.lang.constant.ConstantDescs.CD_MethodType
import java.lang.constant.ConstantDescs.CD_Object
import java.lang.constant.ConstantDescs.CD_String
import java.lang.constant.ConstantDescs.CD_Void
import java.lang.constant.ConstantDescs.CD_int
import java.lang.constant.DirectMethodHandleDesc
import java.lang.constant.DirectMethodHandleDesc.Kind
import java.lang.constant.MethodHandleDesc
import java.lang.constant.MethodTypeDesc
import kotlin.jvm.JvmField
import kotlin.reflect.KType
import kotlin.reflect.KTypeParameter
import kotlin.reflect.KTypeProjection

/**
 * Class [constable values][java.lang.constant.ConstantDesc] of relevant methods.
 */
public object KtIndyHandleDescs {
    /**
     * Optional.get throws NoSuchElementException if the class cannot be described, which would
     * fail initialization of this object.
     */
    @JvmField
    public val CD_KTypeBootstrap: ClassDesc = KtIndySupport.K_TYPE_BOOTSTRAP_CLASS.describeConstable().get()
    @JvmField
    public val CD_AnnotationImplBootstrap: ClassDesc = KtIndySupport.ANN_IMPL_BOOTSTRAP_CLASS.describeConstable().get()

    /**
     * This is the Java annotation interface from java.lang.annotation, not Kotlin's Annotation, so
     * it matches the return type of the annotation bootstraps below.
     */
    @JvmField
    public val CD_Annotation: ClassDesc = Annotation::class.java.describeConstable().get()
    @JvmField
    public val CD_KType: ClassDesc = KType::class.java.describeConstable().get()
    @JvmField
    public val CD_KTypeProjection: ClassDesc = KTypeProjection::class.java.describeConstable().get()
    @JvmField
    public val CD_KTypeParameter: ClassDesc = KTypeParameter::class.java.describeConstable().get()

    /**
     * Follows the dynamic-constant bootstrap shape of lookup, name and type, with the type
     * declared as Object. The static arguments that follow are an Object and an int, then a
     * trailing Object array. KTypeProjectionDesc.Type fills them with the classifier, the flags
     * and then its annotations and type arguments together.
     */
    @JvmField
    public val TYPE_OF: DirectMethodHandleDesc = MethodHandleDesc.ofMethod(
        Kind.STATIC,
        CD_KTypeBootstrap,
        "kType",
        MethodTypeDesc.of(
            CD_Object,
            CD_MethodHandles_Lookup,
            CD_String,
            CD_Object,
            CD_Object,
            CD_int,
            CD_Object.arrayType(),
        )
    )

    /**
     * Takes only lookup, name and Class, so a constant using it carries no static arguments.
     */
    @JvmField
    public val STAR_PROJECTION: DirectMethodHandleDesc = MethodHandleDesc.ofMethod(
        Kind.STATIC,
        CD_KTypeBootstrap,
        "starProjection",
        MethodTypeDesc.of(CD_KTypeProjection, CD_MethodHandles_Lookup, CD_String, CD_Class)
    )

    /**
     * Produces a KTypeParameter. After lookup, name and Class it takes an int, an Object, another
     * int and a KType array.
     */
    @JvmField
    public val TYPE_PARAMETER: DirectMethodHandleDesc = MethodHandleDesc.ofMethod(
        Kind.STATIC,
        CD_KTypeBootstrap,
        "kTypeParameter",
        MethodTypeDesc.of(
            CD_KTypeParameter,
            CD_MethodHandles_Lookup,
            CD_String,
            CD_Class,
            CD_int,
            CD_Object,
            CD_int,
            CD_KType.arrayType(),
        ),
    )

    /**
     * Produces an Annotation from a Class followed by an Object array of static arguments.
     */
    @JvmField
    public val ANNOTATION_INSTANCE: DirectMethodHandleDesc = MethodHandleDesc.ofMethod(
        Kind.STATIC,
        CD_AnnotationImplBootstrap,
        "annotationInstance",
        MethodTypeDesc.of(
            CD_Annotation,
            CD_MethodHandles_Lookup,
            CD_String,
            CD_Class,
            CD_Object.arrayType(),
        )
    )

    /**
     * Returns a CallSite and receives a MethodType, so it bootstraps an invokedynamic call site
     * rather than a dynamic constant. It takes one extra String static argument.
     */
    @JvmField
    public val ANNOTATION_CONSTRUCTOR: DirectMethodHandleDesc = MethodHandleDesc.ofMethod(
        Kind.STATIC,
        CD_AnnotationImplBootstrap,
        "annotationConstructor",
        MethodTypeDesc.of(
            CD_CallSite,
            CD_MethodHandles_Lookup,
            CD_String,
            CD_MethodType,
            CD_String
        ),
    )

    /**
     * Any is modeled as Object with the builder's default settings.
     */
    @ExperimentalConstantDescs
    @JvmField public val CD_Any: KTypeDesc = KTypeDesc(CD_Object)
    @ExperimentalConstantDescs
    @JvmField public val CD_Nullable_Any: KTypeDesc = KTypeDesc(CD_Object) {
        nullable()
    }
    /**
     * Nothing is modeled on the void descriptor, marked by the nothing() builder call.
     */
    @ExperimentalConstantDescs
    @JvmField public val CD_Nothing: KTypeDesc = KTypeDesc(CD_Void) {
        nothing()
    }
    @ExperimentalConstantDescs
    @JvmField public val CD_Nullable_Nothing: KTypeDesc = KTypeDesc(CD_Void) {
        nothing()
        nullable()
    }
}
