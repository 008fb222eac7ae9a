/*
 * Two named function objects: one describes an import by its string form, the other probes a fixed
 * file's content type.
 */
package hydraulic.factory.config

import java.nio.file.Files
import java.nio.file.Path
import java.util.function.Function

internal object DescribeImport : Function<AbstractLayoutTreeTask.Import, String> {
    override fun apply(import: AbstractLayoutTreeTask.Import) = import.toString()
}

internal class ProbeContentType(private val src: Path) : () -> String? {
    override fun invoke(): String? = Files.probeContentType(src)
}
