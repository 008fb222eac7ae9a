/*
 * Unwraps archives nested inside one another and extracts the innermost one into the destination,
 * as a callable taking no arguments. The nesting count and the current source path are shared
 * through atomic references. Each pass replaces finalSrc with the single entry it found, so
 * afterwards the reference holds the innermost archive. A count of 1 means the source is extracted
 * directly, with no unwrapping pass.
 */
package hydraulic.factory.config

import hydraulic.kotlin.utils.assertIsFile
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError

import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReference

/** Extracts an import's archive into [dest], first unwrapping the requested number of nested archives. */
internal class ExtractNestedArchive(
        private val times: AtomicReference<Int?>,
        private val shell: Shell,
        private val finalSrc: AtomicReference<Path?>,
        private val anImport: AbstractLayoutTreeTask.Import,
        private val task: AbstractLayoutTreeTask,
        private val dest: Path,
) : () -> Unit {
    override fun invoke() {
        // times must be set. For a count of 3 this runs two unwrapping passes, and each pass
        // changes the shell's working directory.
        for (pass in 0 until times.get()!! - 1) {
            // Each pass extracts into a fresh folder, so that the archive of the pass before isn't listed.
            shell.cd(shell.mktmp().toString())
            shell.unzip(finalSrc.get()!!, shell.dir())
            val candidates = shell.ls()
            // Anything other than exactly one entry fails with a UserError that lists what was
            // found.
            finalSrc.set(candidates.singleOrNull() ?: throw UserError(
                """
                            Input archive ${finalSrc.get()!!.fileName} was requested to be extracted ${
                    when(times.get()!!) {
                        1 -> "once"
                        2 -> "twice"
                        else -> "${times.get()} times"
                    }
                } but didn't contain a single embedded archive.
                            Please note that remap specs only apply to the final extracted archive.
                             
                            Found inside: ${candidates.joinToString()}
                        """.trimIndent()
            ))
        }

        // Single-root skipping and the remap spec are set only after the loop, for the final
        // extraction into dest.
        shell.extractOptions.skipSingleRoot = true
        shell.extractOptions.remapSpec = task.remapSpecFromList(anImport.remapSpec)
        assertIsFile(finalSrc.get()!!)
        shell.unzip(finalSrc.get()!!, dest)
    }
}
