package hydraulic.factory.builds

/**
 * Anything left out of the summary can change without the text changing.
 */
interface Summarizable {
    /** A text that changes whenever what this stands for changes. */
    fun summarize(): String
}
