package hydraulic.factory.builds

import hydraulic.factory.tasks.BuildTask

class TaskDependencies(tasks: Collection<BuildTask>) : Collection<BuildTask> by tasks

interface Summarizable {
    /** A text that changes whenever what this stands for changes. */
    fun summarize(): String
}
