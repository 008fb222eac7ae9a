/*
 * Checks paths before use: a missing path throws a NoSuchFileException that suggests a similar
 * name, and a path that isn't a file throws a UserError.
 */
package hydraulic.kotlin.utils

import hydraulic.utils.error.ExtendedNoSuchFileException
import hydraulic.utils.error.UserError

import java.nio.file.Files
import java.nio.file.Path

fun assertExists(path: Path) {
    if (Files.notExists(path)) throw ExtendedNoSuchFileException(path, null)
}

fun assertIsFile(path: Path) {
    assertExists(path)
    UserError.verify(Files.isRegularFile(path), "$path isn't a file.")
}
