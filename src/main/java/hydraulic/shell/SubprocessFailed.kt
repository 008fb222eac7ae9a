/*
 * An exception that carries a failed command and its exit code.
 */
package hydraulic.shell

class SubprocessFailed(val command: String, val exitCode: Int) : Exception("`$command` failed with exit code $exitCode")
