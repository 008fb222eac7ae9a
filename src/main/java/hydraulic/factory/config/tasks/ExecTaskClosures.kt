package hydraulic.factory.config.tasks

import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTaskWithResult

import java.nio.file.Path

/**
 * A null inTreePath means the argument names the task's whole output and is shown as ".".
 */
internal class TaskOutputArgumentMessage(
    private val taskWithResult: BuildTaskWithResult<Path>,
    private val resolved: Path,
    private val task: BuildTask,
    private val inTreePath: String?,
) : () -> String {
    /**
     * Built lazily, so the text is formatted only when it is logged.
     */
    override fun invoke() = "Argument $resolved refers to ${inTreePath ?: "."} in the output of task ${task.cliName} (${taskWithResult::class.simpleName})"
}

internal class AbsoluteArgumentMessage(private val argument: String, private val absoluteArgument: String) : () -> String {
    override fun invoke() = "Argument $argument made absolute: $absoluteArgument"
}

internal class NotAPathMessage(private val maybePath: String) : () -> String {
    override fun invoke() = "Argument $maybePath isn't a path"
}

/**
 * Gives the run's expanded command, as used when listing runs.
 */
internal object CommandOfRun : (ExecTask.Run) -> CharSequence {
    override fun invoke(run: ExecTask.Run) = run.expandedCommand
}

/** The command line of a run, with the arguments that name task outputs substituted. */
internal class ExpandCommand(private val run: ExecTask.Run) : () -> String {
    /**
     * Words are joined with single spaces, so the spacing written in `cmd` isn't kept.
     */
    override fun invoke() = run.argumentsWithDependencies.joinToString(" ") { it.maybeSubstitute() }
}

/** The words of a run's `cmd`, each `...group` replaced by its arguments, each word checked for a path. */
internal class SplitArguments(private val run: ExecTask.Run, private val execTask: ExecTask) :
    () -> Sequence<ExecTask.Argument> {
    /**
     * Trimming first keeps leading or trailing blanks from yielding an empty word. `printf %s,
     * ...flags` splits into `printf`, `%s,`, then the words of group `flags`.
     */
    override fun invoke() = run.cmd.trim().split(Regex("\\s+"))
        .flatMap { if (it.startsWith("...")) run.expandArgGroupToken(it, run.config) else listOf(it) }
        .map(execTask::detectInTreePath)
        .asSequence()
}
