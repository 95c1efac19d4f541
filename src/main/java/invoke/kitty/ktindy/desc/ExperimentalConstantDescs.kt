/*
 * Runtime-retained opt-in marker; using marked API without opting in warns rather than failing
 * compilation.
 */
package invoke.kitty.ktindy.desc

import kotlin.RequiresOptIn
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

@Retention(AnnotationRetention.RUNTIME)
@RequiresOptIn(
    "KtIndy ConstantDescs are experimental",
    RequiresOptIn.Level.WARNING,
)
annotation class ExperimentalConstantDescs
