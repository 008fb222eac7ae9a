/*
 * Builds one task for each key of a tasks group. Each key becomes a ConfigDefinedTask. A task with
 * a `class` key is then wrapped by that class, which is looked up in each scanned package in turn
 * and then by its bare name, and built through a constructor that takes the ConfigDefinedTask.
 */
package hydraulic.factory.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigUtil

import hydraulic.factory.builds.Build
import hydraulic.factory.tasks.BuildTask
import hydraulic.utils.error.UserError

import java.lang.reflect.InvocationTargetException

/** Makes the tasks of a `tasks { … }` group: a task's `class` key names its implementation. */
class ConfigDefinedTaskFactory(private val build: Build) {
    private val scannedPackages = mutableListOf("hydraulic.factory.config.tasks")

    fun addScannedPackage(name: String) {
        scannedPackages.add(name)
    }

    fun fromGroup(config: Config): List<BuildTask> = config.root().keys.map { name ->
        val task = ConfigDefinedTask(build, name, config.getConfig(ConfigUtil.joinPath(name)))
        val className = if (task.config.hasPath("class")) task.config.getString("class") else return@map task
        val implementation = (scannedPackages.map { "$it.$className" } + className)
            .firstNotNullOfOrNull { runCatching { Class.forName(it) }.getOrNull() }
            ?: throw UserError("Task `$name` has class `$className`, which isn't in any of: ${scannedPackages.joinToString()}.")
        try {
            implementation.getConstructor(ConfigDefinedTask::class.java).newInstance(task) as BuildTask
        } catch (e: InvocationTargetException) {
            // The constructor's own exception is rethrown unwrapped, so a UserError reaches the
            // user as it is.
            throw e.targetException
        }
    }
}
