/*
 * Sends a warning nowhere, to stdout or stderr, or throws it as a RuntimeException.
 */
package invoke.kitty.ktindy.internal

import java.io.PrintStream

enum class WarningMode(private val stream: PrintStream?) {
    OFF(null),
    STDOUT(System.out),
    STDERR(System.err),
    THROW(null);

    fun warn(str: String) {
        if (this == THROW) {
            throw RuntimeException(str)
        }
        stream?.println(str)
    }
}
