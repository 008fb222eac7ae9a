/*
 * Lazily renders a heading, then each task on its own two-space-indented line.
 */
package hydraulic.factory.config

import hydraulic.factory.tasks.BuildTask
import hydraulic.kotlin.utils.text.joinToLines

internal class ConfigDefinedTasksText(private val tasks: Collection<BuildTask>) : () -> String {
    override fun invoke() = "Config-defined tasks:\n" + tasks.joinToLines("  ")
}
