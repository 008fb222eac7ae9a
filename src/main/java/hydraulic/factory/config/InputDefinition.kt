/*
 * Parses the inputs section of a Typesafe Config (HOCON) file into InputDefinition values and
 * later expands each one into URIs. Config values are read by fromConfig as a list and passed one
 * by one to fromConfigValue; a string may carry arrow syntax naming a destination, while an object
 * goes through fromConfigObject and InputConfigView. Null entries are dropped. Calling
 * expandToURLs resolves the spec against the directory of the config file that defined it, then
 * checks each URI's scheme.
 */
package hydraulic.factory.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigOrigin
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueType
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.splitArrow
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.UserInput
import java.net.URI
import java.nio.file.Path
import java.nio.file.Paths
import java.util.Base64
import org.tinylog.kotlin.Logger

data class InputDefinition(
        val originalSpec: String,
        val origin: ConfigOrigin,
        val to: String = "",
        val remapSpec: List<String>? = null,
        val extractTimes: Int? = null,
        val httpHeaders: Map<String, String> = emptyMap()
) {
    /**
     * Renders as "spec -> to (origin)", leaving out the arrow part when to is blank, followed by
     * one line per remap entry.
     */
    override fun toString(): String {
        return buildString {
            append(originalSpec)
            if (to.isNotBlank()) {
                append(" -> ")
                append(to)
            }
            append(" (${origin})")
            if (remapSpec != null && remapSpec.isNotEmpty()) {
                append('\n')
                for(spec in remapSpec) {
                    append(spec)
                    append('\n')
                }
            }
        }
    }

    /**
     * The base directory is the parent of the origin's file; when the origin has no filename, or
     * the filename starts with "merge of", alternateOrigin is used instead. Any expansion failure
     * is logged with all three inputs and then rethrown unchanged.
     */
    fun expandToURLs(alternateOrigin: Path?): List<URI> {
        val localResources = try {
            UserInput.lazyInputToURLs(origin.filename()?.takeIf { !it.startsWith("merge of") }?.let { Paths.get(it).parent }
                    ?: alternateOrigin, originalSpec)
        } catch (e: Exception) {
            Logger.error { "Unable to expand URI list to URLs.\norigin: ${origin}\nalternateOrigin: ${alternateOrigin}\noriginalSpec: ${originalSpec}" }
            throw e
        }


        // Checks run on every expanded URI rather than on the raw spec, so each result of
        // expanding one spec is validated.
        for (url in localResources) {
            UserError.verify(url.scheme in SUPPORTED_URL_SCHEMES, "URL scheme ${url.scheme} isn't in the supported set: ${SUPPORTED_URL_SCHEMES.joinToString()}")
            if (url.scheme == "data") {
                UserError.verify(to != "", "A data: URL must specify the destination file, as no file name can be inferred.")
            }
        }

        return localResources
    }

    companion object {
        fun fromConfigValues(values : List<ConfigValue>) : List<InputDefinition> {
            // Entries for which fromConfigValue returns null, which are config nulls, are dropped
            // from the result.
            return values.mapNotNull { fromConfigValue(it) }
        }

        @Suppress("UNCHECKED_CAST")
        fun fromConfig(path : String, config : Config) : List<InputDefinition> {
            // A null result from the reader becomes an empty list, so an absent path gives no
            // inputs instead of an error.
            return (ConfigReaders.read(config, path, ConfigValueListType().type) as List<ConfigValue>? ?: listOf())
                    .let(::fromConfigValues)
        }

        fun fromConfigValue(value: ConfigValue): InputDefinition? {
            return when(value.valueType()) {
                ConfigValueType.STRING -> {
                    val str = value.unwrapped() as String
                    try {
                        // When a right-hand part exists, its leading slash is stripped, so a right
                        // part of "/lib/a.jar" is stored as to = "lib/a.jar".
                        val (left, right) = splitArrow(str)
                        if (right != null) {
                            InputDefinition(
                                    left, value.origin(), right.removePrefix("/")
                            )
                        } else {
                            InputDefinition(str, value.origin())
                        }
                    } catch (e: Throwable) {
                        // Only IllegalArgumentException is rewrapped as a UserError. Existing
                        // UserErrors and any other throwable propagate as they are.
                        when (e) {
                            is UserError -> throw e
                            is IllegalArgumentException -> throw UserError("Couldn't parse arrow syntax in input", e)
                            else -> throw e
                        }
                    }
                }

                ConfigValueType.OBJECT -> {
                    fromConfigObject(value)
                }

                ConfigValueType.NULL -> null
                else -> throw UserError("Inputs must be either strings or objects. If using '+=' make sure you don't write 'inputs += [\"foo.com\"]', as that would try to add a list inside another list.")
            }
        }

        @JvmField
        val SUPPORTED_URL_SCHEMES = setOf("http", "https", "jar", "zip", "file", "jrt", "data", "task")

        private fun fromConfigObject(value: ConfigValue): InputDefinition {
            // "wrap" this ConfigObject in a Config, so we can use its methods for retrieving typed data
            val configObject = (value as ConfigObject).toConfig()
            val view = InputConfigView(configObject)

            // Content that cannot be resolved yet is replaced by a placeholder, so the object
            // still yields a definition.
            val content = try {
                view.content
            } catch (e: ConfigException.NotResolved) {
                "<unresolved>"
            }

            // An explicit from wins over content. Otherwise the content's UTF-8 bytes are URL-safe
            // Base64 encoded into a data: URL; for example, content "hi" becomes "data:aGk=". That
            // is why a to field is required here.
            val from = view.from ?: when {
                content != null -> {
                    if (view.to == null)
                        throw UserError("""An input object with explicit content must have a 'to' field giving the file name.""")
                    // Explicit content is passed on as a data: URL
                    "data:" + Base64.getUrlEncoder().encodeToString(content.toByteArray(Charsets.UTF_8))
                }

                else -> throw UserError("""An input object must have either a 'from' or 'content' key.""")
            }

            // A missing to is stored as an empty string, which the data: URL check in expandToURLs
            // treats as no destination.
            return InputDefinition(from, value.origin(), to = view.to ?: "", remapSpec = view.remap, extractTimes = view.extract, httpHeaders = view.httpHeaders)
        }
    }
}
