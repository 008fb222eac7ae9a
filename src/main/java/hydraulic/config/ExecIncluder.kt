/*
 * Lets a HOCON file include a shell command's output. The includer runs `sh -c` in the given
 * folder, reads all of stdout, waits for the exit and parses the text as a config object. Includes
 * without the `#!` prefix go to the fallback that Typesafe Config supplies through withFallback.
 */
package hydraulic.config

import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigIncludeContext
import com.typesafe.config.ConfigIncluder
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigParseOptions

import hydraulic.shell.SubprocessFailed
import hydraulic.utils.error.UserError

import java.lang.ProcessBuilder.Redirect
import java.nio.file.Path

/**
 * Includes the standard output of a command, parsed as HOCON: `include "#!command args"` runs the command in
 * [directory]. Other includes go to the fallback includer.
 */
class ExecIncluder(
    private val directory: Path,
    private val untrusted: Boolean,
    private val fallback: ConfigIncluder? = null,
) : ConfigIncluder {
    class Disabled(command: String) :
        RuntimeException("The build file includes the output of `$command`, which isn't run for an untrusted build file.")

    override fun withFallback(fallback: ConfigIncluder): ConfigIncluder = ExecIncluder(directory, untrusted, fallback)

    override fun include(context: ConfigIncludeContext, what: String): ConfigObject {
        /**
         * A non-`#!` include with no fallback set fails here with an IllegalStateException from
         * checkNotNull.
         */
        if (!what.startsWith("#!")) return checkNotNull(fallback).include(context, what)
        val command = what.removePrefix("#!")
        if (untrusted) throw Disabled(command)
        val process = ProcessBuilder("sh", "-c", command).directory(directory.toFile()).redirectError(Redirect.INHERIT).start()
        /**
         * Stdout is read to its end before waitFor, so a command that fills the pipe buffer can't
         * stall; stderr goes straight to this process's stderr.
         */
        val output = process.inputStream.bufferedReader().use { it.readText() }
        val exitCode = process.waitFor()
        if (exitCode != 0) throw UserError(SubprocessFailed(command, exitCode))
        return ConfigFactory.parseString(output, ConfigParseOptions.defaults().setOriginDescription("output of `$command`")).root()
    }
}
