/*
 * Defines the `factory` command line with picocli: `tasks` lists the invokable tasks, and `make`
 * runs the named ones through the shared build in the order given. run installs a handler that
 * turns user errors and missing files into a printed message and exit code 1. main exits the JVM
 * with whatever run returns.
 */
package hydraulic.factory

import com.typesafe.config.Config
import com.typesafe.config.ConfigOrigin

import hydraulic.config.BaseConfigView
import hydraulic.factory.config.ConfiguredBuildSystemApplication
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.utils.error.UserError

import java.nio.file.NoSuchFileException

import kotlin.system.exitProcess

import picocli.CommandLine

@CommandLine.Command(
        name = "factory",
        mixinStandardHelpOptions = true,
        description = ["Builds the tasks that a HOCON build file declares."]
)
class FactoryApplication : ConfiguredBuildSystemApplication<BaseConfigView>() {
    override val configViewConverters: List<(Config, ConfigOrigin) -> BaseConfigView> = listOf(::BaseConfigView)

    @CommandLine.Command(name = "tasks", description = ["Lists the tasks that can be made."])
    fun tasks() {
        for (task in invokableTasks)
            // The description is asked for with no translation bundle; a task without a
            // description prints only its name and display name.
            println("${task.cliName}: ${task.taskDisplayName}" + (task.description(null)?.let { " ($it)" } ?: ""))
    }

    @CommandLine.Command(name = "make", description = ["Makes the named tasks, after the tasks they depend on."])
    fun make(@CommandLine.Parameters(paramLabel = "TASK", arity = "1..*") names: List<String>) {
        val tasks = invokableTasks
        // All tasks are registered before any of them runs, so a path in one task can refer to any
        // other task by name.
        build.register(tasks)
        for (name in names) {
            val task = tasks.find { it.cliName == name }
                ?: throw UserError("There is no task `$name`. The tasks are:\n" + tasks.map { it.cliName }.bulletedList())
            build.run(task)
            if (task is BuildTaskWithResult<*>) println(task.result)
        }
    }

    companion object {
        /** Runs the command line; a [UserError] or a missing file prints its message alone and gives exit code 1. */
        fun run(vararg args: String): Int = CommandLine(FactoryApplication())
            .setExecutionExceptionHandler { e, _, _ ->
                val error = generateSequence<Throwable>(e) { it.cause }.firstOrNull { it is UserError || it is NoSuchFileException }
                    ?: throw e
                System.err.println(error.message)
                1
            }
            .execute(*args)

        @JvmStatic
        fun main(args: Array<String>) {
            exitProcess(run(*args))
        }
    }
}
