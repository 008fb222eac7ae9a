/*
 * Test helper that writes files into a build folder and runs FactoryApplication on it in-process,
 * capturing what it prints. Tests call write to set up files and factory to run commands.
 */
package hydraulic.factory

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path

import kotlin.io.path.createDirectories
import kotlin.io.path.writeText

/** A build folder, and the program run on its build file as a user runs it. */
class TestBuild(val dir: Path) {
    class Run(val exitCode: Int, val out: String, val err: String)

    /**
     * Creates the parent folders first and strips the common indent of raw strings.
     */
    fun write(name: String, text: String): Path =
        dir.resolve(name).also { it.parent.createDirectories() }.also { it.writeText(text.trimIndent()) }

    fun factory(vararg args: String, buildFile: String = "build.conf"): Run {
        val (out, err) = ByteArrayOutputStream() to ByteArrayOutputStream()
        val (systemOut, systemErr) = System.out to System.err
        // System.out and System.err are process-wide, so they are restored in finally even if run
        // throws; autoflush sends every print to the buffers.
        System.setOut(PrintStream(out, true))
        System.setErr(PrintStream(err, true))
        try {
            // -f and the build file path go first, ahead of the caller's options and command.
            val exitCode = FactoryApplication.run("-f", dir.resolve(buildFile).toString(), *args)
            return Run(exitCode, out.toString(), err.toString())
        } finally {
            System.setOut(systemOut)
            System.setErr(systemErr)
        }
    }
}
