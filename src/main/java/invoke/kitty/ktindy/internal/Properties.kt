/*
 * Reads the ktindy system properties once, when they are first used. A flag is on whenever its
 * property is present, whatever its value.
 */
package invoke.kitty.ktindy.internal

import kotlin.jvm.JvmField

@JvmField
val dump: Boolean = System.getProperty("ktindy.debug.dump") != null

@JvmField
val noMetadataRead: Boolean = System.getProperty("ktindy.debug.noMetadataRead") != null

@JvmField
val noMetadataWrite: Boolean = System.getProperty("ktindy.debug.noMetadataWrite") != null

@JvmField
val maxMembersForSCF: Int = System.getProperty("ktindy.maxMembersForSCF")?.toInt() ?: 32

@JvmField
val noAnnotationCache: Boolean = System.getProperty("ktindy.noAnnotationCache") != null

/**
 * The name is upper-cased, so "stderr" selects STDERR; an unknown name makes valueOf throw.
 */
@JvmField
val warnOldReflect: WarningMode = System.getProperty("ktindy.warnOldReflect")?.uppercase()
    ?.let { WarningMode.valueOf(it) }
    ?: WarningMode.OFF
