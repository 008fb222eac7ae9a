package hydraulic.factory.tasks

import hydraulic.factory.builds.TaskDependencies
import hydraulic.shell.Shell

import java.util.ResourceBundle

/** A unit of work in a build, invoked by its [cliName]. */
interface BuildTask {
    val cliName: String
    val taskDisplayName: String get() = cliName
    fun description(translations: ResourceBundle?): String? = null
    fun build(shell: Shell)
    /** The tasks that run before this one. */
    val taskDependencies: TaskDependencies get() = TaskDependencies(emptyList())
    val usesConsole: Boolean get() = false
}

interface BuildTaskWithResult<T> : BuildTask {
    val result: T
}
