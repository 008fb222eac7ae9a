/*
 * Checks that a cached exec task runs once for unchanged input, replays a saved stdout, hands its
 * output tree to a dependent task and reruns after its input file changes.
 */
package hydraulic.factory

import java.nio.file.Path

import kotlin.io.path.readText
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals

import org.junit.jupiter.api.io.TempDir

class CachedExecTaskTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `a cached task runs once for the same inputs, replays its stdout and hands its output on`() {
        val build = TestBuild(dir)
        build.write("input.txt", "one")
        // The runs file, two levels above the task's working folder, counts real executions of the
        // cached task.
        build.write("build.conf", """
            tasks {
              cached { class = CachedExecTask, run = [ "cp ORIGIN/input.txt out.txt", "echo ran >> ../../runs", "echo replayed > stdout" ] }
              user { class = ExecTask, run = "cp cached/out.txt copy.txt" }
            }
        """)
        val first = build.factory("make", "cached")
        assertEquals(0, first.exitCode, first.err)
        // The last non-blank line printed is taken as the cached task's output folder.
        assertEquals("one", Path.of(first.out.lines().last { it.isNotBlank() }).resolve("out.txt").readText())
        val second = build.factory("make", "user")
        assertEquals(0, second.exitCode, second.err)
        assertContains(second.out, "replayed")
        assertEquals("one", dir.resolve("output/user/copy.txt").readText())
        // Still one line: the second make reused the cache instead of running the commands again.
        assertEquals("ran\n", dir.resolve("runs").readText())

        // The test expects the new input content to give a new cache entry, so the task runs a
        // second time.
        build.write("input.txt", "two")
        build.factory("make", "user")
        assertEquals("two", dir.resolve("output/user/copy.txt").readText())
        assertEquals("ran\nran\n", dir.resolve("runs").readText())
    }
}
