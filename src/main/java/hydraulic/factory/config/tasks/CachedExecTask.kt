/*
 * Wraps an exec task so its run can be cached and its recorded output replayed instead of
 * rerunning the command. The cache key is built lazily from the configured key entries, each
 * paired with a hash computed in a shell at the config file's folder, followed by the command
 * summary. On a cache hit, loadFrom prints the saved stdout and stderr.
 */
package hydraulic.factory.config.tasks

import hydraulic.factory.config.ConfigDefinedTask
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.shell.Shell
import hydraulic.utils.concurrency.safeParallelStream

import java.nio.file.Path
import java.nio.file.Paths

import kotlin.io.path.exists
import kotlin.io.path.readText

class CachedExecTask private constructor(
	private val delegate: ConfigDefinedTask,
	val execTask: ExecTask
) : CachedTreeTask(delegate.build), BuildTask by execTask {
	constructor(delegate: ConfigDefinedTask) : this(delegate, ExecTask(delegate))

	init {
		execTask.changeWorkingDirectory = false
	}

	/**
	 * Defaults to a single "auto" entry; an empty list leaves out the config-derived section, so
	 * the key is only the command summary.
	 */
	val key: List<String> by delegate.config.optOr(listOf("auto"))
	override val cacheKey: String by lazy {
		Shell.at(Paths.get(delegate.config.origin().filename()).parent).use { shell ->
			buildString {
				if (key.isNotEmpty()) {
					appendLine()
					appendLine("## Config-derived cache key")
					appendLine()
					// "auto" stands for the files that exist among the command's arguments.
					val entries = key.flatMap {
						if (it == "auto") {
							execTask.getExistingFilesInArguments().map { it.toAbsolutePath().toString() }
						} else {
							listOf(it)
						}
					}.safeParallelStream().map(KeyEntryWithHash(shell)).toList()
					entries.forEach { appendLine(it) }
					appendLine()
				}
				appendLine("## Commands")
				appendLine()
				append(execTask.summarize())
			}
		}
	}

	/**
	 * Each stream file is printed only if it exists, so a command that wrote nothing to one stream
	 * is fine; the entry directory itself is returned.
	 */
	override fun loadFrom(cacheEntry: Path): Path {
		cacheEntry.resolve("stdout").also { stdout ->
			if (stdout.exists()) {
				println(stdout.readText())
			}
		}
		cacheEntry.resolve("stderr").also { stderr ->
			if (stderr.exists()) {
				System.err.println(stderr.readText())
			}
		}
		return cacheEntry
	}

	override fun toString() = delegate.toString()
}
