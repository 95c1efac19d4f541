package invoke.kitty.ktindy.internal

/**
 * A ListIterator over an array without copying it: asList wraps the array itself.
 */
object ArrayBackedListIterator {
    fun <T> of(array: Array<out T>): ListIterator<T> = array.asList().listIterator()
}
