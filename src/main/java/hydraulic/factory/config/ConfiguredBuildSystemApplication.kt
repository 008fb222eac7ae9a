/*
 * Base for build-system command-line applications that read a build config file. It adds a
 * -K/--key option for overriding keys, loads the config lazily on first use, and exposes the
 * loaded view and the tasks the config defines. Subclasses supply the converters that turn raw
 * config into their view type, and may adjust the loader or the packages scanned for tasks. The
 * lazily created BuildConfigFile is shared by config and the config-defined tasks, while the json
 * command builds a fresh one.
 */
package hydraulic.factory.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigOrigin

import hydraulic.config.BaseConfigView
import hydraulic.config.ConfigUtilities
import hydraulic.config.VersionedConfigFileLoader
import hydraulic.factory.builds.BuildSystemApplication
import hydraulic.factory.tasks.BuildTask
import hydraulic.progress.IgnoreProgress

import java.nio.file.Path

import picocli.CommandLine

abstract class ConfiguredBuildSystemApplication<C : BaseConfigView> : BuildSystemApplication() {
    @CommandLine.Option(
            names = ["-K", "--key"],
            paramLabel = "key=value",
            hideParamSyntax = true,
            description = ["Adds additional keys to the build file that override those in the file."]
    )
    var extraKeys: Map<String, String> = mutableMapOf()

    /**
     * Created once, with progress tracking on, the first time config or the config-defined tasks
     * are read.
     */
    private val buildConfigFile by lazy { createBuildConfigFile(true) }

    protected open val configDefinedTaskPackages: Set<String> = emptySet()

    private val configDefinedTasks by lazy {
        buildConfigFile.constructConfigDefinedTasks(build, configDefinedTaskPackages)
    }

    protected abstract val configViewConverters: List<(Config, ConfigOrigin) -> C>

    protected open fun VersionedConfigFileLoader<C>.customizeConfigLoader() {}

    /**
     * Provides a path to the file containing default values for any unspecified keys.
     */
    open val defaultsPath: Path get() = pathToConfiguration.resolve("defaults.conf")

    /**
     * The block runs with the loader as receiver. The outer this is needed because the loader has
     * its own extraKeys map, into which the -K overrides are copied after the loader's internal
     * key is set.
     */
    protected open fun createBuildConfigFile(track: Boolean) = BuildConfigFile(
            buildFilePathOrDefault,
            defaultsPath,
            configViewConverters,
    ) {
        untrusted = untrustedBuildFile
        extraKeys.putAll(this@ConfiguredBuildSystemApplication.extraKeys)
        // With track false, progress reports are sent to IgnoreProgress.
        tracker = if (track) progressTracker else IgnoreProgress
        customizeConfigLoader()
    }

    protected open val invokableTasks: Set<BuildTask> get() = configDefinedTasks

    val config: C get() = buildConfigFile.view

    @CommandLine.Command(name = "json", description = ["Render the configuration to plain JSON."])
    fun json() {
        // Progress is tracked only when a console is attached. The redacted config is printed, not
        // the converted view.
        println(ConfigUtilities.getJson(createBuildConfigFile(System.console() != null).result.redactedConfig))
    }
}
