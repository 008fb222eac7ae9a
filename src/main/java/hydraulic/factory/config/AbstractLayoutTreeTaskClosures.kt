package hydraulic.factory.config

import java.nio.file.Files
import java.nio.file.Path
import java.util.function.Function

internal object AbstractLayoutTreeTaskCacheKeyClosure : Function<AbstractLayoutTreeTask.Import, String> {
    override fun apply(t: AbstractLayoutTreeTask.Import) = t.toString()
}

internal class AbstractLayoutTreeTaskMaybeExtractArchiveMimeClosure2(private val src: Path) : () -> String? {
    override fun invoke(): String? = Files.probeContentType(src)
}
