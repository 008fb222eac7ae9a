package hydraulic.utils.grabbag

import java.net.URI
import java.nio.file.Files
import java.nio.file.Path

object UserInput {
    private val urlScheme = Regex("^[a-zA-Z][a-zA-Z0-9+.-]+:")
    private val globCharacters = charArrayOf('*', '?', '{', '[')

    /**
     * Turns a user's input spec into URLs: a spec with a URL scheme is that URL, anything else a path relative to
     * [baseDir]. A path with glob characters expands to the files it matches, sorted; a plain one isn't checked.
     */
    fun lazyInputToURLs(baseDir: Path?, spec: String): List<URI> {
        if (urlScheme.containsMatchIn(spec)) return listOf(URI(spec))
        val path = baseDir?.resolve(spec) ?: Path.of(spec)
        if (spec.none { it in globCharacters }) return listOf(path.toUri())
        val absolute = path.toAbsolutePath()
        val fixedNames = absolute.takeWhile { name -> name.toString().none { it in globCharacters } }
        val root = fixedNames.fold(absolute.root) { folder, name -> folder.resolve(name) }
        if (!Files.isDirectory(root)) return emptyList()
        val matcher = absolute.fileSystem.getPathMatcher("glob:$absolute")
        return Files.walk(root).use { paths ->
            paths.filter { Files.isRegularFile(it) && matcher.matches(it) }.sorted().map { it.toUri() }.toList()
        }
    }
}
