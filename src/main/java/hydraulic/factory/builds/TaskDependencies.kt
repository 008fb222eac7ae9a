/*
 * Wraps a collection of tasks, delegating every Collection member to it.
 */
package hydraulic.factory.builds

import hydraulic.factory.tasks.BuildTask

class TaskDependencies(tasks: Collection<BuildTask>) : Collection<BuildTask> by tasks
