/*
 * Closed set of callable reference shapes: properties with zero, one or two receivers, each
 * read-only or mutable, plus functions.
 */
package invoke.kitty.ktindy.desc

@ExperimentalConstantDescs
sealed interface CallableReferenceKind {
    data object Property0 : CallableReferenceKind
    data object MutableProperty0 : CallableReferenceKind
    data object Property1 : CallableReferenceKind
    data object MutableProperty1 : CallableReferenceKind
    data object Property2 : CallableReferenceKind
    data object MutableProperty2 : CallableReferenceKind
    /**
     * Arity is not range-checked here; encoding adds it to 6.
     */
    data class Function(val arity: Int) : CallableReferenceKind
}
