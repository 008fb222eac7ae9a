/*
 * Prints warnings to stderr, and prints each distinct message given to warnOnce only once.
 */
package hydraulic.app.printables

object PrintUtils {
    private val warned = HashSet<String>()

    fun warnOnce(msg: String) {
        if (synchronized(warned) { warned.add(msg) }) printWarning(msg)
    }

    fun printWarning(msg: String) = System.err.println("Warning: $msg")
}
