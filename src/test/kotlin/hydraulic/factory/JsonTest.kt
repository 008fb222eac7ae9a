/*
 * Checks the json command, which prints the build's resolved config, and checks what the loader
 * refuses. The first test layers a defaults file under a redirected home, the build file and a -K
 * key, then compares the parsed output. The second expects exit code 1 for a newer schema, an exec
 * include under --untrusted, and a misspelt build file name.
 */
package hydraulic.factory

import com.typesafe.config.ConfigFactory

import java.nio.file.Path

import kotlin.io.path.exists
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse

import org.junit.jupiter.api.io.TempDir

class JsonTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `json renders the file over the user's defaults, with keys from the command line`() {
        val build = TestBuild(dir)
        build.write("home/.config/factory/defaults.conf", "a = 1, b = 2")
        build.write("build.conf", """
            b = 3
            c = file
            internal { secret = x }
            include "#!echo generated = 42"
        """)
        val home = System.getProperty("user.home")
        // user.home is global to the JVM, so it points at the temp folder only for this run and is
        // restored in finally.
        System.setProperty("user.home", dir.resolve("home").toString())
        val run = try { build.factory("-K", "c=key", "json") } finally { System.setProperty("user.home", home) }
        assertEquals(0, run.exitCode, run.err)
        // a comes from the defaults, the file's b = 3 beats the default 2, the -K value of c beats
        // the file's, generated comes from the include command's output, schema-version is added,
        // and the internal block is left out.
        assertEquals(
            mapOf("a" to 1, "b" to 3, "c" to "key", "generated" to 42, "schema-version" to 1),
            ConfigFactory.parseString(run.out).root().unwrapped()
        )
    }

    @Test
    fun `the loader refuses a newer schema, an untrusted exec include and a mistyped build file`() {
        val build = TestBuild(dir)
        build.write("build.conf", "schema-version = 2")
        build.factory("json").let {
            assertEquals(1, it.exitCode)
            assertContains(it.err, "`schema-version = 2`, but this program supports versions 1 to 1")
        }
        build.write("build.conf", "include \"#!touch ran\"")
        build.factory("--untrusted", "json").let {
            assertEquals(1, it.exitCode)
            assertContains(it.err, "includes the output of `touch ran`, which isn't run for an untrusted build file")
        }
        assertFalse(dir.resolve("ran").exists())
        build.factory("json", buildFile = "biuld.conf").let {
            assertEquals(1, it.exitCode)
            assertContains(it.err, "Did you mean: build.conf")
        }
    }
}
