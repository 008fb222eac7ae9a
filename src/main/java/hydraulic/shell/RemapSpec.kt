package hydraulic.shell

import hydraulic.kotlin.utils.text.splitArrow

import java.nio.file.FileSystems
import java.nio.file.Path

/**
 * Rules that rename or drop relative paths, one a line, applied in order: `-GLOB` drops the matching paths,
 * `GLOB -> TARGET` moves them (a TARGET ending in `/` keeps the path below the glob's fixed leading folders) and a
 * plain `GLOB` keeps them, undoing an earlier drop.
 */
class RemapSpec(text: String) {
    private class Rule(glob: String, val keep: Boolean, val target: String?) {
        val matcher = FileSystems.getDefault().getPathMatcher("glob:$glob")
        val fixedFolders = glob.split('/').dropLast(1).takeWhile { name -> name.none { it in "*?{[" } }.size
    }

    private val rules = text.lines().map { it.trim() }.filter { it.isNotEmpty() }.map { line ->
        val (glob, target) = splitArrow(line)
        if (glob.startsWith("-")) Rule(glob.drop(1), false, null) else Rule(glob, true, target)
    }

    /** The remapped path, or null when it is dropped. */
    fun apply(relativePath: String): String? {
        var path = relativePath
        var kept = true
        for (rule in rules) {
            if (!rule.matcher.matches(Path.of(path))) continue
            kept = rule.keep
            path = when {
                rule.target == null -> path
                rule.target.endsWith("/") -> rule.target + path.split('/').drop(rule.fixedFolders).joinToString("/")
                else -> rule.target
            }
        }
        return path.takeIf { kept }
    }
}
