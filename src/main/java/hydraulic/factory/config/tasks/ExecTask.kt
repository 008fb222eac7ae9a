/*
 * Runs one or more shell commands described by the "run" key of a config-defined task, and
 * delegates every other BuildTask member to that task. The run value is turned into a list of Run
 * objects, and each Run splits its command into Argument objects. Arguments that resolve to
 * another task's Path result become entries in taskDependencies, and they are later rewritten to
 * that result's location. build optionally changes into the task's directory and then runs each
 * Run's expanded command in list order, turning subprocess failures into user errors.
 */
package hydraulic.factory.config.tasks

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigList
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueFactory
import com.typesafe.config.ConfigValueType

import hydraulic.config.ConfigReaders
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.builds.TaskDependencies
import hydraulic.factory.config.ConfigDefinedTask
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.progress.withProgress
import hydraulic.shell.Shell
import hydraulic.shell.SubprocessFailed
import hydraulic.utils.error.UserError

import io.leangen.geantyref.GenericTypeReflector

import java.io.File
import java.nio.file.Files
import java.nio.file.InvalidPathException
import java.nio.file.Path
import java.util.ResourceBundle

import kotlin.io.path.pathString
import kotlin.reflect.jvm.javaMethod

import org.tinylog.kotlin.Logger

open class ExecTask(
  private val delegate: ConfigDefinedTask,
  @JvmField internal val redirectStdoutTo: String?,
  @JvmField internal val redirectStderrTo: String?,
) : BuildTask by delegate, Summarizable {

  constructor(delegate: ConfigDefinedTask) : this(delegate, null, null)

  /**
   * When "uses-console" is absent this is false; each Run uses it as the fallback for its own
   * usesConsole.
   */
  private val usesConsoleConfig =
    ConfigReaders.read<Boolean>(delegate.config, "uses-console") ?: false

  /**
   * Holds one Run per command, built from the required run value by configValueToRunObject.
   */
  private val run by reqAndConvert(delegate.config) { configValueToRunObject(it) }

  override fun description(translations: ResourceBundle?) = delegate.description(translations)

  /**
   * Classifies an argument, looking only at the text after the first '=' when there is one. For
   * "--out=build/x", pos is 5 and the candidate path is "build/x"; without '=' the whole argument
   * is the candidate.
   */
  internal fun detectInTreePath(argument: String): Argument {
    val pos = argument.indexOf('=')
    val maybePath =
      if (pos == -1) {
        argument
      } else {
        argument.substring(pos + 1)
      }
    return try {
      val (resolved, task, inTreePath) = delegate.build.resolvePath(this, maybePath)
      // A path that belongs to another task becomes a dependency; a null in-tree path becomes ".",
      // meaning the root of that task's result.
      if (task != null) {
        val taskWithResult = verifyTaskYieldsAPath(task)
        Logger.debug(TaskOutputArgumentMessage(taskWithResult, resolved, task, inTreePath))
        ArgumentWithDetectedDependency(argument, taskWithResult, inTreePath ?: ".", pos)
      } else if (maybePath.startsWith("ORIGIN/")) {
        val absolutePath = resolved.toAbsolutePath()
        val absoluteArgument = if (pos == -1) absolutePath.toString() else argument.substring(0, pos + 1) + absolutePath
        Logger.trace(AbsoluteArgumentMessage(argument, absoluteArgument))
        ArgumentWithPossiblePath(absoluteArgument, absolutePath)
      } else {
        ArgumentWithPossiblePath(argument, resolved)
      }
    } catch (e: Exception) {
      if (e !is InvalidPathException) {
        Logger.trace(e, NotAPathMessage(maybePath))
        // invalid path doesn't imply a failure
      }
      NormalArgument(argument)
    }
  }

  /**
   * Reads the exact return type of the result getter for the found task's concrete class, because
   * the type argument cannot be checked at runtime. Tasks without a result, or with a non-Path
   * result, are rejected with InvalidDependency.
   */
  private fun verifyTaskYieldsAPath(foundTask: BuildTask): BuildTaskWithResult<Path> {
    return if (foundTask !is BuildTaskWithResult<*>) {
      throw InvalidDependency(foundTask)
    } else {
      val resultType =
        GenericTypeReflector.getExactReturnType(
          BuildTaskWithResult<*>::result.getter.javaMethod,
          foundTask::class.java
        )
      if (resultType != Path::class.java) {
        throw InvalidDependency(foundTask)
      } else {
        @Suppress("UNCHECKED_CAST") foundTask as BuildTaskWithResult<Path>
      }
    }
  }

  /**
   * Accepts an object, a string, or a list whose items are objects or strings; a string becomes a
   * Run whose config holds only cmd.
   */
  private fun configValueToRunObject(value: ConfigValue): List<Run> {
    return when (value.valueType()) {
      ConfigValueType.OBJECT -> listOf(Run((value as ConfigObject).toConfig()))
      ConfigValueType.STRING -> listOf(Run(value.unwrapped() as String))
      ConfigValueType.LIST -> {
        (value as ConfigList).map { v ->
          when (v.valueType()) {
            ConfigValueType.OBJECT -> Run((v as ConfigObject).toConfig())
            ConfigValueType.STRING -> Run(v.unwrapped() as String)
            else ->
              throw ConfigException.BadValue(
                delegate.config.origin(),
                "run",
                "The list items of a run key must be objects or strings."
              )
          }
        }
      }
      else ->
        throw ConfigException.BadValue(
          delegate.config.origin(),
          "run",
          "The run key of an exec task must be an object, a string, or a list of objects/strings."
        )
    }
  }

  /**
   * Collects the tasks from the arguments of every Run, keeping only arguments that were detected
   * as another task's output.
   */
  override val taskDependencies: TaskDependencies
    get() =
      TaskDependencies(
        run
          .flatMap(Run::argumentsWithDependencies)
          .filterIsInstance<ArgumentWithDetectedDependency>()
          .map { it.task }
      )

  /**
   * Only arguments kept as possible paths are checked, and only those that exist on disk when this
   * is called are returned; plain and dependency arguments are left out.
   */
  fun getExistingFilesInArguments(): List<Path> {
    return run
      .flatMap { it.argumentsWithDependencies }
      .filterIsInstance<ArgumentWithPossiblePath>()
      .mapNotNull { it.possiblePath.takeIf(Files::exists) }
  }

  /**
   * The task needs the console if any one of its commands does.
   */
  override val usesConsole: Boolean
    get() = run.any(Run::usesConsole)

  override fun summarize() = run.joinToLines(transform = CommandOfRun)

  /**
   * When true, build changes into cliName before running any command.
   */
  var changeWorkingDirectory = true

  override fun build(shell: Shell) {
    if (changeWorkingDirectory) {
      shell.cd(cliName)
    }
    // Commands run one after another, and the first failure stops the rest, with cliName put in
    // front of the error message.
    run.withProgress(shell.progressTracker).forEach {
      try {
        shell(it.expandedCommand)
      } catch (failed: SubprocessFailed) {
        throw UserError("$cliName: ${failed.message!!}")
      }
    }
  }

  override fun toString() = delegate.toString()

  internal abstract class Argument {
    abstract fun maybeSubstitute(): String
  }

  private open class NormalArgument(val argument: String) : Argument() {
    override fun maybeSubstitute() = argument
  }

  /**
   * Substitutes its text unchanged and carries the resolved path for existence checks.
   */
  private class ArgumentWithPossiblePath(argument: String, val possiblePath: Path) :
    NormalArgument(argument)

  private class ArgumentWithDetectedDependency(
    private val argument: String,
    val task: BuildTaskWithResult<Path>,
    private val pathInsideTask: String,
    private val equalsPos: Int = -1
  ) : Argument() {
    /**
     * Resolves against the dependency's result at call time. For "--lib=x" with equalsPos 5, the
     * result is "--lib=" followed by the resolved path.
     */
    override fun maybeSubstitute(): String {
      val substitutePath = task.result.resolve(pathInsideTask).pathString
      return if (equalsPos == -1) {
        substitutePath
      } else {
        argument.substring(0, equalsPos) + "=" + substitutePath
      }
    }
  }

  internal inner class Run(val config: Config) {
    constructor(
      cmd: String
    ) : this(ConfigFactory.empty().withValue("cmd", ConfigValueFactory.fromAnyRef(cmd)))

    val cmd by req(config)
    /**
     * Falls back to the task-level uses-console setting.
     */
    val usesConsole by optOr(true, config, usesConsoleConfig)

    val argSeparator by optOr(true, config, " ")

    val expandedCommand: String by lazy(ExpandCommand(this))

    val argumentsWithDependencies: Sequence<Argument> by
      lazy(SplitArguments(this, this@ExecTask))

    /**
     * Expands a "...name" token from the config value "name". A list is returned as is. In an
     * object, each key maps to a list of values, and an empty list yields the bare key. For
     * {"-cp": ["a","b"]} on a platform whose path separator is ':', the result is ["-cp", "a:b"],
     * or ["-cp=a:b"] when argSeparator is "=".
     */
    internal fun expandArgGroupToken(token: String, config: Config): List<String> {
      val groupName = token.removePrefix("...")
      if (!config.hasPath(groupName)) {
        throw ConfigException.BadValue(
          config.origin(),
          "cmd",
          "Argument ...$groupName has no matching config object."
        )
      }
      when (config.getValue(groupName).valueType()) {
        ConfigValueType.LIST -> {
          return ConfigReaders.read<List<String>>(config, groupName)!!
        }
        ConfigValueType.OBJECT -> {
          // handled below
        }
        else ->
          throw ConfigException.BadValue(
            config.origin(),
            "cmd",
            "Argument group $groupName must be an object or list."
          )
      }
      return ConfigReaders.read<Map<String, List<String>>>(config, groupName)!!.flatMap {
        (key, paths) ->
        if (paths.isEmpty()) {
          listOf(key)
        } else {
          // Classpath-style options are joined with the platform path separator; every other
          // option is joined with commas.
          val pathSep =
            when (key) {
              "--module-path", "-cp", "--classpath", "--upgrade-module-path", "--class-path" ->
                File.pathSeparator
              else -> ","
            }
          val values =
            paths.joinToString(pathSep).let {
              // Each backslash is doubled, so C:\lib becomes C:\\lib.
              if ('\\' in it) {
                it.replace("\\", "\\\\")
              } else {
                it
              }
            }
          if (argSeparator == " ") {
            listOf(key, values)
          } else {
            listOf(key + argSeparator + values)
          }
        }
      }
    }
  }
}
