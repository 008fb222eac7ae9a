package hydraulic.factory.config.tasks

import hydraulic.shell.Shell

import java.nio.file.Files
import java.util.function.Function

/** A key entry naming an existing file or folder becomes that path with its content hash; others stay as written. */
internal class KeyEntryWithHash(private val shell: Shell) : Function<String, String> {
    /**
     * Entries resolve against the shell's current folder, so the same entry can name different
     * files from different folders.
     */
    override fun apply(entry: String): String {
        val path = shell.dir().resolve(entry)
        // The hash covers contents, so editing a named file changes the entry and so the key; an
        // entry naming nothing stays as written.
        return if (Files.exists(path)) "$path ${shell.hash(path, "SHA-256")}" else entry
    }
}
