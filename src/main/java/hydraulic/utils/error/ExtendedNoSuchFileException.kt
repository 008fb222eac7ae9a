/*
 * Builds a missing-file message from the file name, the reason if there is one, and the entry in
 * the same folder closest by edit distance, which is found lazily.
 */
package hydraulic.utils.error

import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path

/** A [NoSuchFileException] that suggests the name in the same folder nearest to the missing one. */
class ExtendedNoSuchFileException(path: Path, reason: String?) : NoSuchFileException(path.toString(), null, reason) {
    val mostSimilarFileName: String? by lazy {
        val folder = path.toAbsolutePath().parent
        if (folder == null || !Files.isDirectory(folder)) null
        else Files.list(folder).use { files ->
            files.map { it.fileName.toString() }.toList().minByOrNull { editDistance(it, path.fileName.toString()) }
        }
    }

    override val message: String
        get() = "No such file: $file" + (reason?.let { " ($it)" } ?: "") + (mostSimilarFileName?.let { "\nDid you mean: $it" } ?: "")

    private fun editDistance(a: String, b: String): Int {
        // Only two rows are kept at a time; row 0 holds the cost of inserting j characters.
        var previous = IntArray(b.length + 1) { it }
        for (i in a.indices) {
            val current = IntArray(b.length + 1).also { it[0] = i + 1 }
            for (j in b.indices)
                // Each cell takes the cheapest of a deletion, an insertion or a substitution; for
                // example, build.conf against bulid.conf costs 2.
                current[j + 1] = minOf(previous[j + 1] + 1, current[j] + 1, previous[j] + if (a[i] == b[j]) 0 else 1)
            previous = current
        }
        return previous[b.length]
    }
}
