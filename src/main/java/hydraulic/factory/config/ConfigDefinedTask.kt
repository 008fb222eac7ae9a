/*
 * Wraps one config entry as a build task whose name comes from the CLI and whose display name and
 * description come from the config. An optional description key takes priority. Otherwise the
 * display name is derived from the CLI name, and the description falls back to where the entry was
 * defined. Its build step does nothing.
 */
package hydraulic.factory.config

import com.typesafe.config.Config

import hydraulic.factory.builds.Build
import hydraulic.factory.tasks.BuildTask
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.joinWithCasingStyle
import hydraulic.kotlin.utils.text.splitByStyle
import hydraulic.shell.Shell

import java.nio.file.Paths
import java.util.ResourceBundle

import kotlin.io.path.relativeToOrSelf

/** Represents a task defined in user's config, candidate for invocation in CLI. */
class ConfigDefinedTask(
        val build: Build,
        override val cliName: String,
        val config: Config,
) : BuildTask {
    private val description: String? by OptionalConfigValue<String?>(true, config)
    /**
     * Names without dots or slashes are split as kebab case and rejoined in natural case, so a
     * name such as make-docs is split on its dash. Other names are shown unchanged.
     */
    override val taskDisplayName = description
            ?: if(!cliName.contains('.') && !cliName.contains('/'))
                cliName.splitByStyle(CasingStyle.KEBAB_CASE).joinWithCasingStyle(CasingStyle.NATURAL_CASE)
            else
                cliName
    /** Where the task was defined in the config. */
    private val origin = config.origin()

    override fun description(translations: ResourceBundle?): String? = description
            ?: run {
                val filename = origin.filename()
                // lineNumber gives -1 when the origin has no line, and that case is treated like a
                // missing filename.
                val line = origin.lineNumber().takeIf { it != -1 }
                if(filename != null && line != null) {
                    // The path is shown relative to the build's origin directory where possible,
                    // and otherwise as given.
                    val path = Paths.get(filename)
                    "Task defined at ${path.relativeToOrSelf(build.originDirectory)}:$line"
                } else
                    "Config-defined task"
            }

    override fun toString() = "$cliName: ${description(null)}"

    override fun build(shell: Shell) {}
}
