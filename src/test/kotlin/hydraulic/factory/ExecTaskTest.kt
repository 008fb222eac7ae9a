/*
 * Runs the build tool end to end on ExecTask build files written into a temporary folder through
 * TestBuild. It checks exit codes, the files the commands leave and the text on stdout and stderr.
 * The first test covers a successful make and the tasks listing. The second sends several failing
 * builds through one helper that expects exit code 1 and a message.
 */
package hydraulic.factory

import java.io.File
import java.nio.file.Path

import kotlin.io.path.readText
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals

import org.junit.jupiter.api.io.TempDir

class ExecTaskTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `make runs a task's commands in its output folder, and tasks lists it`() {
        val build = TestBuild(dir)
        build.write("input.txt", "in")
        build.write("build.conf", """
            tasks {
              gen {
                class = ExecTask
                description = "Generates two files"
                run = [ "cp ORIGIN/input.txt first.txt", { cmd = "printf %s, ...flags > second.txt", flags { "-cp" = [a, b], "-g" = [] } } ]
              }
              other-task { class = ExecTask, run = "true" }
            }
        """)
        val run = build.factory("make", "gen")
        assertEquals(0, run.exitCode, run.err)
        assertEquals("in", dir.resolve("output/gen/first.txt").readText())
        // The flags object expands in place of ...flags as each key followed by its value, with a
        // list joined by the path separator and an empty list as an empty argument, so printf
        // receives -cp, a:b on Unix, -g and an empty string.
        assertEquals("-cp,a${File.pathSeparator}b,-g,", dir.resolve("output/gen/second.txt").readText())
        val tasks = build.factory("tasks").out
        assertContains(tasks, "gen: Generates two files")
        // write trims the indentation and the opening blank line, so other-task sits on the
        // seventh line of build.conf; a task with no description is listed by its name in sentence
        // case plus where it is defined.
        assertContains(tasks, "other-task: Other task (Task defined at build.conf:7)")
    }

    @Test
    fun `make reports failing commands, missing groups, tasks without a path, unknown tasks and untrusted files`() {
        val build = TestBuild(dir)
        build.write("build.conf", """
            tasks {
              fails { class = ExecTask, run = "exit 3" }
              no-group { class = ExecTask, run = { cmd = "echo ...missing" } }
              uses-exec { class = ExecTask, run = "ls fails/file" }
            }
        """)
        // The options are passed ahead of make so that global flags such as --untrusted are read
        // before the command.
        fun fails(task: String, message: String, vararg options: String) = build.factory(*options, "make", task).let {
            assertEquals(1, it.exitCode)
            assertContains(it.err, message)
        }
        fails("fails", "fails: `exit 3` failed with exit code 3")
        fails("no-group", "Argument ...missing has no matching config object.")
        // ls fails/file names the task fails as a path, and an ExecTask doesn't provide one.
        fails("uses-exec", "Task `fails` doesn't produce a path")
        fails("nothing", "There is no task `nothing`. The tasks are:\n• ")
        fails("fails", "Build has 3 config defined task(s) which will be ignored due to the --untrusted flag.", "--untrusted")
    }
}
