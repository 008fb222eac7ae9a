/*
 * Assembles a directory tree from inputs (files on disk, other tasks' results and downloaded URLs)
 * by copying or unpacking each one into the task's working directory. Subclasses register inputs
 * from calculateImports through the import helpers, and that list is filled once, lazily, when
 * hasImports, taskDependencies or cacheKey is first read. Task imports become dependencies, so
 * they run first, and the cache key is built from a description of every import. build then walks
 * the imports in registration order, extracting archives where called for and otherwise copying
 * with optional remap rules.
 */
package hydraulic.factory.config

import hydraulic.app.printables.PrintUtils
import hydraulic.factory.builds.Build
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.builds.TaskDependencies
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.factory.tasks.cached.SummarizablePathTask
import hydraulic.factory.tasks.std.DownloadTask
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.shell.RemapSpec
import hydraulic.shell.Shell
import hydraulic.utils.concurrency.safeParallelStream
import hydraulic.utils.error.ExtendedNoSuchFileException
import hydraulic.utils.error.UserError

import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.util.LinkedList
import java.util.concurrent.Callable
import java.util.concurrent.atomic.AtomicReference

import kotlin.io.path.div
import kotlin.io.path.relativeTo
import kotlin.io.path.toPath

import org.tinylog.Level
import org.tinylog.kotlin.Logger

abstract class AbstractLayoutTreeTask(protected val build: Build, version: Int = 1) : CachedTreeTask(build, version) {

    /**
     * Kept in registration order, which is also the order build copies them in.
     */
    private val imports = LinkedList<Import>()
    /**
     * build checks this flag, so taskDependencies, cacheKey or hasImports must have been read
     * before build runs.
     */
    private var hasCalculatedImports = false

    /**
     * This function should call importXXX for every import (e.g. [importTask], [importURL]).
     *
     * It is called at most once, via [maybeCalculateImports].
     */
    protected abstract fun calculateImports()

    /**
     * The flag is set only after calculateImports returns; if it throws, a later call runs it
     * again with any imports already added still in the list.
     */
    private fun maybeCalculateImports() {
        if (hasCalculatedImports) return
        calculateImports()
        hasCalculatedImports = true
    }

    /**
     * Triggers the one-time import calculation, so this can be asked before the framework reads
     * dependencies.
     */
    fun hasImports(): Boolean {
        maybeCalculateImports()
        return imports.isNotEmpty()
    }

    /**
     * When true, build fails if nothing was registered or if no registered input was readable;
     * when false an empty tree is accepted.
     */
    var zeroImportsAreAnError = true

    /**
     * A local path read directly at build time; its cache identity comes from hashed file metadata
     * rather than from a task result.
     */
    @JvmOverloads
    protected fun importVolatileFile(
        path: Path,
        dest: Path = Path.of("."),
        remapSpec: List<String>? = null,
        extractTimes: Int?,
    ) {
        imports.add(Import.VolatileFile(path, dest, remapSpec, extractTimes))
    }

    /**
     * The Callable defers creating the task until Import.Task.task is first read; a null
     * rootPathInTask becomes "." so a directory result is used whole.
     */
    @JvmOverloads
    protected fun importTask(
        task: Callable<SummarizablePathTask>,
        dest: Path = Path.of("."),
        remapSpec: List<String>? = null,
        rootPathInTask: String? = null,
        extractTimes: Int? = null,
    ) {
        imports.add(Import.Task(task, dest, remapSpec, rootPathInTask ?: ".", extractTimes))
    }

    /**
     * Fixed at first read, so imports added later are not dependencies; mapping to task invokes
     * each stored Callable.
     */
    override val taskDependencies: TaskDependencies by lazy {
        maybeCalculateImports()
        val tasks = imports.filterIsInstance<Import.Task>().map { it.task }
        TaskDependencies(tasks + super.taskDependencies)
    }

    /**
     * Recomputed on every read, so a change to any import's description, such as a volatile file's
     * fingerprint, changes the key.
     */
    override val cacheKey: String get() {
        maybeCalculateImports()
        return imports.safeParallelStream().map(DescribeImport).toList().bulletedList()
    }

    override fun build(shell: Shell) {
        shell.symLinkFollowing = Shell.SymlinkFollowing.FOLLOW_EXTERNAL
        shell.loggingLevel = /* keep quiet, please */Level.OFF

        // Precondition: imports must already be calculated, since the framework reads dependencies
        // and the cache key first.
        check(hasCalculatedImports)

        if (zeroImportsAreAnError)
            UserError.verify(imports.isNotEmpty(), "You must have at least one input.")

        var sawAtLeastOneInput = false

        imports.forEach { import ->

            val path = import.path
            // A missing or unreadable input only warns and is skipped; the hint names the closest
            // existing file name, if any.
            if (Files.isReadable(path).not()) {
                val hint = ExtendedNoSuchFileException(path, null).mostSimilarFileName
                PrintUtils.warnOnce(
                    "Input doesn't exist or isn't readable: $path" +
                        if (hint != null) "\nDid you mean: $hint" else ""
                )
            } else {
                sawAtLeastOneInput = true
                // An absolute destination is turned into a relative one by dropping its leading
                // slash, e.g. /opt/app becomes opt/app.
                val dest =
                    if (import.dest.isAbsolute) Path.of(import.dest.toString().also { check(it[0] == '/') }.drop(1))
                    else with(shell) { dir() / import.dest }
                Logger.debug("Copy/extract input: $path -> ${dest.relativeTo(shell.dir())}")
                // Only regular files are considered as archives; returning from the lambda skips
                // the copy when extraction happened.
                if (Files.isRegularFile(path) && shell.maybeExtractArchive(path, dest, import)) return@forEach

                // Assigned on every copy, null included, so one import's remap rules never carry
                // over to the next.
                shell.copyOptions.remapSpec = remapSpecFromList(import.remapSpec)
                shell.cp(path, dest)
            }

        }

        // Checked after the loop because unreadable inputs are tolerated individually.
        if (zeroImportsAreAnError)
            UserError.verify(sawAtLeastOneInput, "You must have at least one readable input.")
    }

    /**
     * Joins the remap rules into a real [RemapSpec], or returns null if there are none.
     */
    internal fun remapSpecFromList(spec: List<String>?): RemapSpec? {
        // For example ["a", "b"] becomes the spec text "a\nb"; a null list gives null.
        return spec?.joinToString("\n")?.let { RemapSpec(it) }
    }

    /**
     * Returns true when src was unpacked into dest, false when the caller should copy it instead.
     * An extractTimes of 0 never extracts and an explicit count always does; null extracts only
     * for a supported extension or a tar or zip content type.
     */
    private fun Shell.maybeExtractArchive(
        src: Path,
        dest: Path,
        import: Import
    ): Boolean {
        val times = AtomicReference<Int?>(import.extractTimes)
        if (times.get() == 0) return false

        // Lazy, and the condition below short-circuits, so content is probed only when neither an
        // explicit count nor the extension decides.
        val mime by lazy(ProbeContentType(src))

        if (times.get() != null ||
            Shell.supportedArchiveExtensions.any { src.fileName.toString().endsWith(it) } ||
            mime == "application/x-tar" ||
            mime == "application/zip"
        ) {
            mkdir(dest)

            // A null count means once; e.g. foo.zip with no count is extracted one level. A
            // negative explicit count fails the check.
            times.set(times.get() ?: 1)
            check(times.get()!! >= 1)

            // The source and count are passed in mutable holders shared with the nested
            // extraction.
            val source = AtomicReference<Path?>(src)
            // The extraction itself runs inside a fresh temporary directory.
            cd(mktmp()) {
                ExtractNestedArchive(
                    times,
                    this@maybeExtractArchive,
                    source,
                    import,
                    this@AbstractLayoutTreeTask,
                    dest
                ).invoke()
            }
            return true
        }
        return false
    }

    /**
     * Imports the given [InputDefinition]s. Plain references to tasks are imported as tasks,
     * everything else is expanded to URLs and imported via [importURL].
     */
    protected fun importFromInputDefinitions(inputs: List<InputDefinition>) {
        // Works on a copy so that task references can be removed while iterating, leaving only the
        // definitions that need URL expansion.
        val remainingInputs = inputs.toMutableList()
        val iterator = remainingInputs.listIterator()
        while (iterator.hasNext()) {
            val def = iterator.next()
            // Specs with a protocol, glob or brace characters can't be task references.
            if (!def.originalSpec.any { it == ':' || it == '*' || it == '?' || it == '{' }) {
                // Only specs with none of those characters are tried as paths that might name a
                // task.
                val result = build.resolvePath(this, def.originalSpec)
                result.task?.let { task ->
                    UserError.verify(
                        task is SummarizablePathTask,
                        "The input path ${result.result} points at a task that isn't a SummarizablePathTask (${task::class.java.name})."
                    )
                    // A resolved task must report a path inside it, which checkNotNull enforces.
                    importTask(
                        { task as SummarizablePathTask },
                        Path.of(def.to),
                        def.remapSpec,
                        checkNotNull(result.pathInTask),
                        def.extractTimes
                    )
                    // it was a task ref, so don't include it in the remainder
                    iterator.remove()
                }
            }
        }

        // One definition may expand to several URLs; each is paired with its definition so its
        // destination, remap rules and headers apply.
        val outboundURLs: List<Pair<URI, InputDefinition>> =
            remainingInputs.flatMap { inputDef ->
                inputDef.expandToURLs(build.originDirectory).map { url -> url to inputDef }
            }

        outboundURLs.forEach { (url, inputDef) ->
            importURL(
                url,
                inputDef.to,
                inputDef.remapSpec,
                extractTimes = inputDef.extractTimes,
                httpHeaders = inputDef.httpHeaders
            )
        }
    }

    protected open fun importURL(
        url: URI,
        dest: String = ".",
        remapSpec: List<String>? = null,
        mirrors: List<URI> = emptyList(),
        tryInOrder: Boolean = false,
        extractTimes: Int? = null,
        httpHeaders: Map<String, String> = emptyMap()
    ) {
        // File URLs are resolved against the origin directory and read in place, with no download
        // task.
        if (url.scheme == "file") {
            importVolatileFile(build.originDirectory.resolve(url.toPath().toString()), Path.of(dest), remapSpec, extractTimes)
        } else {
            if (url.scheme !in DownloadTask.supportedProtocols)
                throw UserError("Unsupported URL protocol `${url.scheme}`")
            // A separate DownloadTask is made per URL and imported like any other task.
            val downloadTask = DownloadTask(build, url, mirrors, tryInOrder, httpHeaders)
            importTask(
                { downloadTask },
                Path.of(dest),
                remapSpec,
                extractTimes = extractTimes
            )
        }
    }

    internal sealed class Import(
        val dest: Path,
        val remapSpec: List<String>?,
        val extractTimes: Int?,
    ) : Summarizable {

        abstract val path: Path

        override fun toString(): String {

            val b = StringBuilder()

            b.append('[')
            b.append(summarize())
            b.append("] ")
            b.append(path)

            // -1 is the lowest count allowed; null counts as 0 here and prints nothing.
            check((extractTimes ?: 0) >= -1)
            if (extractTimes != null)
                when (extractTimes) {
                    0 -> b.append(" (never extract)")
                    1 -> b.append(" (extract once)")
                    2 -> b.append(" (extract twice)")
                    else -> b.append(" (extract $extractTimes times)")
                }

            if (remapSpec != null) {
                b.append('\n')
                b.append(remapSpec.joinToLines("  Remap rule: "))
            }

            return b.toString()
        }

        class VolatileFile(
            override val path: Path,
            dest: Path,
            remapSpec: List<String>?,
            extractTimes: Int?,
        ) : Import(dest, remapSpec, extractTimes) {

            /**
             * Computed once per instance on first summarize; a missing file gives a fixed marker,
             * so the cache key differs once the file appears.
             */
            private val fingerprint: String by lazy {
                if (Files.notExists(path)) "non-existent" else {
                    Shell.at(Path.of(".")).use { shell ->
                        shell.hash(path, "fingerprint-metadata")
                    }
                }
            }

            override fun summarize(): String {
                return "$fingerprint -> $dest"
            }
        }

        class Task(
            private val taskLambda: Callable<SummarizablePathTask>,
            dest: Path,
            remapSpec: List<String>?,
            val rootPathInTask: String,
            extractTimes: Int?,
        ) : Import(dest, remapSpec, extractTimes) {

            /**
             * The task is created on first access and then reused.
             */
            val task: SummarizablePathTask by lazy(taskLambda::call)

            /**
             * A directory result is narrowed to rootPathInTask; a file result is used as is and
             * rootPathInTask is ignored.
             */
            override val path: Path
                get() = task.result.let {
                    if (Files.isDirectory(it)) it / rootPathInTask
                    else it
                }

            override fun summarize(): String {
                return "${task.summarize()} -> $dest"
            }
        }
    }

}
