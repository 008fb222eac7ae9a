/*
 * Loads and validates a build config file through a VersionedConfigFileLoader, and turns loader
 * failures into UserError so they reach the user as plain messages. It then builds the tasks
 * declared under the config's tasks key. The loader is set up once at construction: fixed internal
 * keys come first, then the caller's customization block. Loading happens while the object is
 * constructed, so result and view are ready before any method is called. Task construction reads
 * the loaded view and checks the loader's untrusted flag, which the customization block may have
 * set.
 */
package hydraulic.factory.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigOrigin

import hydraulic.app.printables.PrintUtils
import hydraulic.config.BaseConfigView
import hydraulic.config.ExecIncluder
import hydraulic.config.UsingKeyFromFutureSchemaException
import hydraulic.config.VersionedConfigFileLoader
import hydraulic.factory.builds.Build
import hydraulic.factory.tasks.BuildTask
import hydraulic.kotlin.utils.assertExists
import hydraulic.utils.error.UserError

import java.nio.file.Path

import kotlin.io.path.isReadable
import kotlin.io.path.isRegularFile

import org.tinylog.kotlin.Logger

class BuildConfigFile<C: BaseConfigView>(
        buildFile: Path,
        userDefaultsPath: Path,
        converters: List<(Config, ConfigOrigin) -> C>,
        customization: VersionedConfigFileLoader<C>.() -> Unit
) {
    private val loader = VersionedConfigFileLoader<C>().also {
        // When the app.dir property is unset, the literal string "null" is stored instead of
        // leaving the key out.
        it.extraKeys["internal.resources-dir"] = System.getProperty("app.dir") ?: "null"
        it.unimportantKeys.add("internal")
        it.addMissingSchemaVersion = true
        // Runs after the settings above, so the caller's block can override any of them.
        customization.invoke(it)
    }

    /**
     * The outer try maps disabled exec includes and schema errors to UserError. The inner one
     * turns a future-schema key error into a message that names the schema version key and the
     * version required.
     */
    val result: VersionedConfigFileLoader.Result<C> = try {
        assertExists(buildFile)
        // Existence is asserted first; directories and unreadable files are then rejected before
        // the path reaches the loader.
        UserError.verify(
                buildFile.isRegularFile() && buildFile.isReadable(),
                "Build config $buildFile isn't readable."
        )
        try {
            Logger.debug { "(Re)loading build config" }
            loader.load(converters, buildFile, userDefaultsPath)
        } catch (e: UsingKeyFromFutureSchemaException) {
            throw UserError("Using the config key `${e.newKey}` requires you to set `${loader.schemaVersionKey}` to ${e.addedInVersion} or above.")
        }
    } catch (e: ExecIncluder.Disabled) {
        throw UserError(e)
    } catch (e: VersionedConfigFileLoader.SchemaException) {
        throw UserError(e)
    }

    val view = result.view

    fun constructConfigDefinedTasks(
            build: Build,
            userDefinedTaskPackages: Set<String>
    ): Set<BuildTask> {
        // A config with no tasks section yields an empty set, and no factory is created.
        if (!view.outerConfig.hasPath("tasks")) return setOf()
        val ctf = ConfigDefinedTaskFactory(build)
                .also { f -> userDefinedTaskPackages.forEach { f.addScannedPackage(it) } }
        val defs = view.outerConfig.getConfig("tasks")
        val tasks = ctf.fromGroup(defs)
        // Tasks are built before this check so that the warning can report how many were found.
        // With untrusted set, they are all dropped.
        if (loader.untrusted) {
            PrintUtils.printWarning("Build has ${tasks.size} config defined task(s) which will be ignored due to the --untrusted flag.")
            return setOf()
        }
        Logger.debug(ConfigDefinedTasksText(tasks))
        return tasks.toSet()
    }
}
