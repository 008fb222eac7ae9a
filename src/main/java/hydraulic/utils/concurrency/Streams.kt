/*
 * Gives any collection its parallel stream through a named extension.
 */
package hydraulic.utils.concurrency

import java.util.stream.Stream

fun <T> Collection<T>.safeParallelStream(): Stream<T> = parallelStream()
