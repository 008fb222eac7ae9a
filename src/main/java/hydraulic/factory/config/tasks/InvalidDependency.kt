/*
 * A user error raised when a command argument names a task that has no path result.
 */
package hydraulic.factory.config.tasks

import hydraulic.factory.tasks.BuildTask
import hydraulic.utils.error.UserError

class InvalidDependency(task: BuildTask) :
    UserError("Task `${task.cliName}` doesn't produce a path, so a command can't use it as an argument.")
