package hydraulic.factory.tasks.cached

import hydraulic.factory.builds.Build
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.tasks.BuildTaskWithResult

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption.ATOMIC_MOVE
import java.security.MessageDigest
import java.util.HexFormat

interface SummarizablePathTask : BuildTaskWithResult<Path>, Summarizable

/**
 * A task whose output tree is kept in `.cache` beside the build file, under a hash of its [cacheKey]: it is built
 * only when no entry has that hash.
 */
abstract class CachedTreeTask(private val build: Build, private val version: Int = 1) : SummarizablePathTask {
    abstract val cacheKey: String

    /** The result, from a complete cache entry. */
    open fun loadFrom(cacheEntry: Path): Path = cacheEntry

    private val cacheEntry: Path by lazy {
        val digest = MessageDigest.getInstance("SHA-256").digest("${javaClass.name}\n$version\n$cacheKey".toByteArray())
        build.originDirectory.resolve(".cache").resolve(HexFormat.of().formatHex(digest))
    }

    override val result: Path by lazy {
        if (!Files.isDirectory(cacheEntry)) {
            val fresh = Files.createTempDirectory(Files.createDirectories(cacheEntry.parent), "building-")
            try {
                build.shellAt(fresh).use { build(it) }
                Files.move(fresh, cacheEntry, ATOMIC_MOVE)
            } finally {
                fresh.toFile().deleteRecursively()
            }
        }
        loadFrom(cacheEntry)
    }

    override fun summarize() = "$cliName ${cacheEntry.fileName}"
}
