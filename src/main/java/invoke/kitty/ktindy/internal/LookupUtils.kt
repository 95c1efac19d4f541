/*
 * Builds MethodHandles.Lookup objects that behave as if created inside an arbitrary target class,
 * using a serialization constructor built from Lookup's private one-argument constructor. It also
 * checks whether a lookup can reach a class.
 */
package invoke.kitty.ktindy.internal

import java.lang.invoke.MethodHandles
import java.lang.reflect.Constructor

import kotlin.jvm.JvmField

import sun.reflect.ReflectionFactory

private val MH_LOOKUP = MethodHandles.Lookup::class.java

// Serialization constructor over Lookup(Class), usable to build a full-privilege lookup for any class
@JvmField
val LOOKUP_CTOR: Constructor<MethodHandles.Lookup>? = run {
    try {
        val reflFactory = ReflectionFactory.getReflectionFactory()
        val ctor = MH_LOOKUP.getDeclaredConstructor(Class::class.java)
        @Suppress("UNCHECKED_CAST")
        reflFactory.newConstructorForSerialization(MH_LOOKUP, ctor) as Constructor<MethodHandles.Lookup>
    } catch (e: Throwable) {
        // Any failure leaves the constructor null, so privilegedMHLookup returns null instead of
        // throwing.
        null
    }
}

inline fun privilegedMHLookup(target: Class<*>): MethodHandles.Lookup? {
    val ctor = LOOKUP_CTOR
    return if (ctor != null) {
        try {
            ctor.newInstance(target)
        } catch (e: Exception) {
            null
        }
    } else {
        null
    }
}

fun MethodHandles.Lookup.canAccessClass(target: Class<*>): Boolean {
    // A full-privilege lookup whose lookup class is the target itself is accepted without calling
    // accessClass.
    if (lookupClass() == target && hasFullPrivilegeAccess()) return true
    return try {
        accessClass(target)
        true
    } catch (e: IllegalAccessException) {
        false
    }
}
