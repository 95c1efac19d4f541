/*
 * Holds one annotation member: its Kotlin name, JVM method name, ASM Type and Class, and a default
 * value computed on first access. Each public constructor derives either the Type or the Class
 * from the other, and the component operators destructure them in that order.
 */
package invoke.kitty.ktindy.internal.annotation

import invoke.kitty.ktindy.internal.toClass

import org.objectweb.asm.Type

class AnnotationValue private constructor(
    val kotlinName: String,
    val jvmName: String,
    val type: Type,
    val typeClass: Class<*>,
    getDefault: () -> Any?,
) {
    constructor(
        kotlinName: String,
        jvmName: String,
        type: Type,
        classLoader: ClassLoader,
        default: () -> Any?,
    ) : this(kotlinName, jvmName, type, toClass(type, classLoader), default)

    constructor(
        kotlinName: String,
        jvmName: String,
        typeClass: Class<*>,
        default: () -> Any?,
    ) : this(kotlinName, jvmName, Type.getType(typeClass), typeClass, default)
    /**
     * PUBLICATION mode may run getDefault more than once, but all readers see one result.
     */
    val default: Any? by lazy(LazyThreadSafetyMode.PUBLICATION, getDefault)

    operator fun component1(): String = kotlinName

    operator fun component2(): String = jvmName

    operator fun component3(): Type = type

    operator fun component4(): Class<*> = typeClass
}
