/*
 * Maps a list into an array of the reified type, in index order.
 */
package invoke.kitty.ktindy.internal

inline fun <T, reified R> List<T>.mapToArray(mapper: (T) -> R): Array<R> {
    return Array(size) { idx -> mapper(get(idx)) }
}
