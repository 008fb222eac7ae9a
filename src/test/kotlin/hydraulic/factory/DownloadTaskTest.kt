/*
 * Serves files from a local HTTP server that demands an Authorization header, then runs layout
 * tasks whose inputs come from that server, a data: URL and an unsupported scheme, checking the
 * files laid out and the error messages.
 */
package hydraulic.factory

import com.sun.net.httpserver.HttpServer

import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import kotlin.io.path.readText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals

import org.junit.jupiter.api.io.TempDir

class DownloadTaskTest {
    @TempDir
    lateinit var dir: Path

    /**
     * One entry, pkg/a.txt; the test expects it under lib as lib/a.txt, without the pkg folder.
     */
    private val zip = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { it.putNextEntry(ZipEntry("pkg/a.txt")); it.write("zipped".toByteArray()) }
    }.toByteArray()

    /**
     * Port 0 lets the system pick a free port, read back later through server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = mapOf("/plain.txt" to "plain".toByteArray(), "/pkg.zip" to zip)[exchange.requestURI.path]
            // A missing or wrong header gets 401 before the path is even looked up; an unknown
            // path with the right header gets 404.
            val status = if (exchange.requestHeaders.getFirst("Authorization") != "token") 401 else if (body == null) 404 else 200
            // A length of -1 tells the server that no body follows.
            exchange.sendResponseHeaders(status, if (status == 200) body!!.size.toLong() else -1)
            if (status == 200) exchange.responseBody.use { it.write(body) }
            exchange.close()
        }
        start()
    }

    @AfterTest
    fun stop() = server.stop(0)

    @Test
    fun `URL inputs are downloaded with their headers, and a failed download names the URL`() {
        val url = "http://127.0.0.1:${server.address.port}"
        val build = TestBuild(dir)
        // ${'$'}{headers} writes a literal ${headers} substitution into the HOCON text, so every
        // input reuses the one headers object.
        build.write("build.conf", """
            headers { Authorization = token }
            tasks {
              web { class = LayoutTreeTask, inputs = [ { from = "$url/plain.txt", http-headers = ${'$'}{headers} },
                                                       { from = "$url/pkg.zip", to = lib, http-headers = ${'$'}{headers} },
                                                       { from = "data:text/plain;base64,aGk/Pz4+fg==", to = data.txt } ] }
              missing { class = LayoutTreeTask, inputs = [ { from = "$url/missing.txt", http-headers = ${'$'}{headers} } ] }
              unsupported { class = LayoutTreeTask, inputs = [ "zip:pkg.zip!/a.txt" ] }
            }
        """)
        val run = build.factory("make", "web")
        assertEquals(0, run.exitCode, run.err)
        val tree = Path.of(run.out.lines().last { it.isNotBlank() })
        assertEquals("plain", tree.resolve("plain.txt").readText())
        assertEquals("zipped", tree.resolve("lib/a.txt").readText())
        assertEquals("hi??>>~", tree.resolve("data.txt").readText())
        // The server's 404 must reach the user error that names the requested URL.
        assertContains(build.factory("make", "missing").err, "Couldn't download $url/missing.txt: HTTP 404")
        // zip is not among DownloadTask's supported protocols, so the test expects an error naming
        // that scheme.
        assertContains(build.factory("make", "unsupported").err, "Unsupported URL protocol `zip`")
    }
}
