/*
 * Lays out a file tree whose imports come from the config's "inputs" definitions, delegating all
 * other build task behaviour to the config-defined task.
 */
package hydraulic.factory.config.tasks

import hydraulic.factory.builds.TaskDependencies
import hydraulic.factory.config.AbstractLayoutTreeTask
import hydraulic.factory.config.ConfigDefinedTask
import hydraulic.factory.config.InputDefinition
import hydraulic.factory.tasks.BuildTask
import hydraulic.shell.Shell

class LayoutTreeTask(private val delegate: ConfigDefinedTask) : AbstractLayoutTreeTask(delegate.build), BuildTask by delegate {
	override fun build(shell: Shell) {
		super.build(shell)
	}

	override fun calculateImports() {
		importFromInputDefinitions(InputDefinition.fromConfig("inputs", delegate.config))
	}

	/**
	 * Removes the wrapped config task from the inherited dependencies, so this task never depends
	 * on itself.
	 */
	override val taskDependencies: TaskDependencies
		get() = TaskDependencies(super<AbstractLayoutTreeTask>.taskDependencies - delegate)
}
