package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigOrigin
import com.typesafe.config.ConfigParseOptions
import com.typesafe.config.ConfigValueFactory

import hydraulic.progress.IgnoreProgress
import hydraulic.progress.ProgressTracker

import java.nio.file.Files
import java.nio.file.Path

/**
 * Loads a config file whose `schema-version` key picks the converter that builds its view: version v uses
 * `converters[v - 1]`.
 */
class VersionedConfigFileLoader<C> {
    /** Dotted paths with string values that override the file and the defaults. */
    val extraKeys = LinkedHashMap<String, String>()
    /** Subtrees left out of [Result.redactedConfig]. */
    val unimportantKeys = ArrayList<String>()
    var addMissingSchemaVersion = false
    /** When set, an `include "#!command"` throws [ExecIncluder.Disabled] instead of running the command. */
    var untrusted = false
    var tracker: ProgressTracker = IgnoreProgress
    var schemaVersionKey = "schema-version"

    class Result<C>(val view: C, val redactedConfig: Config)

    class SchemaException(message: String) : Exception(message)

    fun load(converters: List<(Config, ConfigOrigin) -> C>, buildFile: Path, defaultsPath: Path): Result<C> {
        val options = ConfigParseOptions.defaults().setIncluder(ExecIncluder(buildFile.toAbsolutePath().parent, untrusted))
        var config = ConfigFactory.parseFile(buildFile.toFile(), options)
        if (Files.exists(defaultsPath))
            config = config.withFallback(ConfigFactory.parseFile(defaultsPath.toFile(), options))
        tracker.report(1, 2)
        config = ConfigFactory.parseMap(extraKeys, "command line keys").withFallback(config).resolve()
        val version = when {
            config.hasPath(schemaVersionKey) -> config.getInt(schemaVersionKey)
            addMissingSchemaVersion -> converters.size.also {
                config = config.withValue(schemaVersionKey, ConfigValueFactory.fromAnyRef(it))
            }
            else -> throw SchemaException("$buildFile has no `$schemaVersionKey` key.")
        }
        if (version !in 1..converters.size)
            throw SchemaException("$buildFile has `$schemaVersionKey = $version`, but this program supports versions 1 to ${converters.size}.")
        val view = converters[version - 1](config, config.origin())
        tracker.report(2, 2)
        return Result(view, unimportantKeys.fold(config, Config::withoutPath))
    }
}

/** Thrown by a view for a key that is newer than the file's schema version. */
class UsingKeyFromFutureSchemaException(val newKey: String, val addedInVersion: Int) :
    Exception("$newKey needs schema version $addedInVersion")
