/*
 * Reports progress as done-of-total counts. withProgress yields list items lazily and reports an
 * item done only when the consumer resumes the sequence past it.
 */
package hydraulic.progress

fun interface ProgressTracker {
    fun report(done: Int, total: Int)
}

object IgnoreProgress : ProgressTracker {
    override fun report(done: Int, total: Int) {}
}

fun <T> List<T>.withProgress(tracker: ProgressTracker): Sequence<T> = sequence {
    forEachIndexed { i, item ->
        yield(item)
        tracker.report(i + 1, size)
    }
}
