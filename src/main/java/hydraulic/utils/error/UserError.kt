package hydraulic.utils.error

/**
 * An error whose message is shown to the user as it is, without a stack trace.
 *
 * It is not an [Exception], so that code catching exceptions to fall back to a default lets it through.
 */
open class UserError(message: String, cause: Throwable? = null) : Throwable(message, cause) {
    constructor(cause: Throwable) : this(cause.message ?: cause.toString(), cause)

    companion object {
        fun verify(condition: Boolean, message: String) {
            if (!condition) throw UserError(message)
        }
    }
}
