package hydraulic.factory.tasks.std

import hydraulic.factory.builds.Build
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Base64

/** Fetches [url], or else one of its [mirrors], into its cache entry under the URL's last path segment. */
class DownloadTask(
    build: Build,
    private val url: URI,
    private val mirrors: List<URI>,
    private val tryInOrder: Boolean,
    private val httpHeaders: Map<String, String>,
) : CachedTreeTask(build) {
    /**
     * The name holds only the main URL; mirrors and headers show up only in the cache key.
     */
    override val cliName = "download $url"

    /**
     * One URL per line, main URL first, then headers sorted by name so the map's order doesn't
     * change the key. Mirror order counts even when they are tried shuffled.
     */
    override val cacheKey: String
        get() = (listOf(url) + mirrors).joinToLines() + "\n" + httpHeaders.entries.sortedBy { it.key }.joinToLines()

    override fun build(shell: Shell) {
        // A jar: URL is opaque: its path follows the `!/` in the scheme-specific part.
        val path = if (url.scheme == "jar") url.schemeSpecificPart else url.path
        // An empty last segment, a trailing slash or an opaque URL with no path falls back to the
        // name "download".
        val file = shell.dir().resolve(path?.substringAfterLast('/')?.ifEmpty { null } ?: "download")
        var failure: Exception? = null
        // The main URL is always tried first; only the mirrors are shuffled.
        for (candidate in listOf(url) + if (tryInOrder) mirrors else mirrors.shuffled()) {
            try {
                return fetch(candidate, file)
            } catch (e: Exception) {
                // Only the last failure is kept, so the message names [url] but may carry a
                // mirror's error.
                failure = e
            }
        }
        throw UserError("Couldn't download $url: ${failure?.message}", failure)
    }

    private fun fetch(from: URI, file: Path) {
        // Example: "aGk/Pz4+fg==" is decoded as "aGk_Pz4-fg==".
        if (from.scheme == "data") {
            // A standard data: URL's payload follows its comma, in base64's basic alphabet or the URL-safe one.
            Files.write(file, Base64.getUrlDecoder().decode(from.schemeSpecificPart.substringAfter(',').replace('+', '-').replace('/', '_')))
            return
        }
        // Headers must be set before the connection opens; reading responseCode is what opens it.
        val connection = from.toURL().openConnection()
        httpHeaders.forEach(connection::setRequestProperty)
        if (connection is HttpURLConnection && connection.responseCode >= 400)
            throw IOException("HTTP ${connection.responseCode} ${connection.responseMessage} from $from")
        // Replacing lets a later candidate overwrite what an earlier failed one left half-written.
        connection.getInputStream().use { Files.copy(it, file, StandardCopyOption.REPLACE_EXISTING) }
    }

    /** The downloaded file. */
    override fun loadFrom(cacheEntry: Path): Path = Files.list(cacheEntry).use { it.toList().single() }

    companion object {
        /**
         * A URL of any other scheme is refused as an unsupported protocol.
         */
        val supportedProtocols = setOf("http", "https", "jar", "jrt", "data")
    }
}
