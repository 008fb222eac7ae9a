package hydraulic.factory.builds

import hydraulic.progress.ProgressTracker

import java.nio.file.Path

import picocli.CommandLine

/** The command line of a build tool: which build file to use, and how far to trust it. */
abstract class BuildSystemApplication {
    @CommandLine.Option(
            names = ["-f", "--file"],
            paramLabel = "FILE",
            description = ["The build file (default: build.conf in the working folder)."]
    )
    var buildFile: Path? = null

    @CommandLine.Option(
            names = ["--untrusted"],
            description = ["Runs no commands from the build file: no `#!` includes and no config-defined tasks."]
    )
    var untrustedBuildFile = false

    val buildFilePathOrDefault: Path get() = (buildFile ?: Path.of("build.conf")).toAbsolutePath()

    /** Reports progress on stderr, when there is a console to watch it. */
    val progressTracker = ProgressTracker { done, total -> if (System.console() != null) System.err.println("[$done/$total]") }

    val build by lazy { Build(buildFilePathOrDefault.parent, progressTracker) }

    /** The user's configuration folder, where `defaults.conf` may sit. */
    open val pathToConfiguration: Path get() = Path.of(System.getProperty("user.home"), ".config", "factory")
}
