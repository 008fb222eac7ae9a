package hydraulic.factory.builds

import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.progress.IgnoreProgress
import hydraulic.progress.ProgressTracker
import hydraulic.shell.Shell

import java.nio.file.Path

/** The tasks of a build whose files are in [originDirectory], and the running of them. */
class Build(val originDirectory: Path, private val progressTracker: ProgressTracker = IgnoreProgress) {
    private val tasks = LinkedHashMap<String, BuildTask>()
    private val finished = HashSet<BuildTask>()

    data class ResolvedPath(val result: Path, val task: BuildTask?, val pathInTask: String?)

    fun register(tasks: Collection<BuildTask>) = tasks.forEach { this.tasks[it.cliName] = it }

    /**
     * Resolves a path that may start with the name of another registered task (then [ResolvedPath.task] is that
     * task and [ResolvedPath.pathInTask] the rest of the path) or with `ORIGIN/`, the build's folder.
     */
    fun resolvePath(from: BuildTask?, path: String): ResolvedPath {
        val task = tasks[path.substringBefore('/')]?.takeIf { it.cliName != from?.cliName }
        return when {
            task != null -> ResolvedPath(Path.of(path), task, path.substringAfter('/', ".").ifEmpty { "." })
            path.startsWith("ORIGIN/") -> ResolvedPath(originDirectory.resolve(path.removePrefix("ORIGIN/")), null, null)
            else -> ResolvedPath(Path.of(path), null, null)
        }
    }

    /** A shell at [dir] that reports progress for this build. */
    fun shellAt(dir: Path) = Shell.at(dir).also { it.progressTracker = progressTracker }

    /** Runs [task] after its dependencies, each task once. */
    fun run(task: BuildTask) {
        if (!finished.add(task)) return
        task.taskDependencies.forEach(::run)
        if (task is CachedTreeTask) task.result
        else shellAt(originDirectory.resolve("output")).use(task::build)
    }
}
