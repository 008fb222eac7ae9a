/*
 * Tests LayoutTreeTask, which builds a folder from files, globs, inline content, archives and
 * other tasks' output, and tests the RemapSpec and InputDefinition parsers directly. Each
 * end-to-end test writes inputs and a build.conf, runs make through the lazily created TestBuild,
 * and reads the resulting tree with make. make takes the folder path from the last non-blank line
 * of stdout. archive and tar build the archive fixtures; tar writes entries directly, so names
 * containing .. and symlinks can be tested.
 */
package hydraulic.factory

import com.typesafe.config.ConfigFactory

import hydraulic.factory.config.InputDefinition
import hydraulic.shell.RemapSpec
import hydraulic.utils.error.UserError

import java.nio.file.Files
import java.nio.file.Path

import kotlin.io.path.readText
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals
import kotlin.test.assertNull

import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.archivers.tar.TarConstants
import org.junit.jupiter.api.io.TempDir

class LayoutTreeTaskTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Lazy, so the TestBuild is created only after JUnit has injected dir.
     */
    private val build by lazy { TestBuild(dir) }

    /** The files of the tree that `make task` lays out, by relative path, with their contents. */
    private fun make(task: String): Map<String, String> {
        val run = build.factory("make", task)
        assertEquals(0, run.exitCode, run.err)
        val tree = Path.of(run.out.lines().last { it.isNotBlank() })
        // Files.walk keeps directory handles open, hence use; contents are trimmed so the newline
        // that echo adds doesn't count.
        return Files.walk(tree).use { paths ->
            paths.filter(Files::isRegularFile).toList().associate { tree.relativize(it).toString() to it.readText().trim() }
        }
    }

    private fun archive() {
        // Each file holds the last segment of its name; for example, pkg-1.0/bin/tool holds tool.
        listOf("pkg-1.0/bin/tool", "pkg-1.0/lib/l", "pkg-1.0/docs/d").forEach { build.write(it, it.substringAfterLast('/')) }
        // outer.tar holds pkg.tar.gz, two.tar holds pkg.tar.gz and outer.tar, and three.tar holds
        // outer.tar; waitFor blocks until the archives are written.
        ProcessBuilder("sh", "-c", "tar czf pkg.tar.gz pkg-1.0 && tar cf outer.tar pkg.tar.gz && tar cf two.tar pkg.tar.gz outer.tar && tar cf three.tar outer.tar")
            .directory(dir.toFile()).start().waitFor()
    }

    @Test
    fun `a tree is laid out from files, globs, arrows, content, archives and another task, and cached`() {
        archive()
        listOf("a.txt", "b.txt", "docs/x.md", "docs/deep/y.md", "docs/z.txt").forEach { build.write(it, it) }
        build.write("build.conf", """
            tasks {
              gen { class = CachedExecTask, run = "mkdir sub && echo g > sub/g.txt" }
              tree {
                class = LayoutTreeTask
                inputs = [ "a.txt", "docs/**.md", "b.txt -> renamed.txt", { content = "v1", to = "VERSION" }, "gen/sub -> from-gen",
                           { from = "pkg.tar.gz", to = "pkg", remap = [ "-docs/**", "bin/** -> tools/" ] } ]
              }
            }
        """)
        val tree = make("tree")
        assertEquals(
            mapOf("a.txt" to "a.txt", "x.md" to "docs/x.md", "y.md" to "docs/deep/y.md", "renamed.txt" to "b.txt",
                "VERSION" to "v1", "from-gen/g.txt" to "g", "pkg/tools/tool" to "tool", "pkg/lib/l" to "l"),
            tree
        )
        // Two runs with no change print the same output, and editing a.txt changes it, so the
        // cached tree follows its inputs.
        val entry = build.factory("make", "tree").out
        assertEquals(entry, build.factory("make", "tree").out)
        build.write("a.txt", "changed")
        assertNotEquals(entry, build.factory("make", "tree").out)
    }

    /** A tar archive of [links] (name to target) and of files holding their own names. */
    private fun tar(name: String, links: Map<String, String>, vararg files: String) =
        TarArchiveOutputStream(Files.newOutputStream(build.dir.resolve(name))).use { tar ->
            links.forEach { (link, target) ->
                tar.putArchiveEntry(TarArchiveEntry(link, TarConstants.LF_SYMLINK).also { it.linkName = target })
                tar.closeArchiveEntry()
            }
            files.forEach {
                // A tar entry's size must be set before its bytes are written; the name's length
                // serves as the byte count, which matches for these ASCII names.
                tar.putArchiveEntry(TarArchiveEntry(it).also { entry -> entry.size = it.length.toLong() })
                tar.write(it.toByteArray())
                tar.closeArchiveEntry()
            }
        }

    @Test
    fun `archives are extracted as many times as asked, and missing inputs are reported`() {
        archive()
        build.write("build.conf", """
            tasks {
              nested { class = LayoutTreeTask, inputs = [ { from = "outer.tar", extract = 2 }, { from = "pkg.tar.gz", extract = 0 },
                                                          { from = "three.tar", to = "3", extract = 3 } ] }
              two { class = LayoutTreeTask, inputs = [ { from = "two.tar", extract = 2 } ] }
              missing { class = LayoutTreeTask, inputs = [ "pkg.tar.gzz" ] }
            }
        """)
        // outer.tar opened twice yields its pkg.tar.gz and then that archive's files at the root.
        // extract = 0 copies pkg.tar.gz as it is. three.tar takes three rounds to reach the files
        // under 3.
        assertEquals(setOf("bin/tool", "lib/l", "docs/d", "pkg.tar.gz", "3/bin/tool", "3/lib/l", "3/docs/d"), make("nested").keys)
        // two.tar holds two archives, so a second round has no single archive to open.
        assertContains(build.factory("make", "two").err, "was requested to be extracted twice but didn't contain a single embedded archive")
        build.factory("make", "missing").let {
            assertEquals(1, it.exitCode)
            assertContains(it.err, "Input doesn't exist or isn't readable: $dir/pkg.tar.gzz\nDid you mean: pkg.tar.gz")
            assertContains(it.err, "You must have at least one readable input.")
        }
    }

    @Test
    fun `an archive's names and links stay inside the folder it is extracted into`() {
        Files.createDirectories(dir.resolve("victim"))
        // d/alias resolves to ../a, which stays inside, so it is kept and reads as a. up.tar's
        // ../../up leaves the folder, and so does link.tar's out, a link to the absolute victim
        // folder that out/b would be written through.
        tar("inside.tar", mapOf("d/alias" to "../a"), "a", "d/b")
        tar("up.tar", emptyMap(), "a", "../../up")
        tar("link.tar", mapOf("out" to "${dir.resolve("victim")}"), "a", "out/b")
        build.write("build.conf", """
            tasks { inside { class = LayoutTreeTask, inputs = [ inside.tar ] }, up { class = LayoutTreeTask, inputs = [ up.tar ] },
                    link { class = LayoutTreeTask, inputs = [ link.tar ] } }
        """)
        assertEquals(mapOf("a" to "a", "d/b" to "d/b", "d/alias" to "a"), make("inside"))
        assertContains(build.factory("make", "up").err, "../../up leads out of")
        assertContains(build.factory("make", "link").err, "out links out of")
    }

    @Test
    fun `remap rules drop, move and keep paths in order`() {
        val spec = RemapSpec("-**.md\nkeep/*.md\nbin/** -> tools/\nold.txt -> new.txt")
        // keep/b.md matches both the drop rule and the later keep rule and is kept; other matches
        // no rule and passes unchanged.
        assertNull(spec.apply("docs/a.md"))
        assertEquals("keep/b.md", spec.apply("keep/b.md"))
        assertEquals("tools/x/y", spec.apply("bin/x/y"))
        assertEquals("new.txt", spec.apply("old.txt"))
        assertEquals("other", spec.apply("other"))
    }

    @Test
    fun `input definitions refuse objects without from or content, content without to, and two arrows`() {
        // Parses the inputs array straight from a config string without running the program, and
        // expects a UserError whose message contains the given text.
        fun fails(inputs: String, message: String) = assertContains(
            assertFailsWith<UserError> { InputDefinition.fromConfig("inputs", ConfigFactory.parseString("inputs = $inputs")) }.message!!,
            message
        )
        fails("[ { to = x } ]", "An input object must have either a 'from' or 'content' key.")
        fails("[ { content = x } ]", "An input object with explicit content must have a 'to' field")
        fails("[ \"a -> b -> c\" ]", "Couldn't parse arrow syntax in input")
        fails("[ [ a ] ]", "Inputs must be either strings or objects.")
    }
}
