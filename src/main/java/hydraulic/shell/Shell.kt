package hydraulic.shell

import hydraulic.progress.IgnoreProgress
import hydraulic.progress.ProgressTracker
import hydraulic.utils.error.UserError

import java.io.BufferedInputStream
import java.io.Closeable
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption.COPY_ATTRIBUTES
import java.nio.file.StandardCopyOption.REPLACE_EXISTING
import java.security.DigestOutputStream
import java.security.MessageDigest
import java.util.HexFormat

import org.apache.commons.compress.archivers.ArchiveException
import org.apache.commons.compress.archivers.ArchiveInputStream
import org.apache.commons.compress.archivers.ArchiveStreamFactory
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.compressors.CompressorException
import org.apache.commons.compress.compressors.CompressorStreamFactory
import org.tinylog.Level
import org.tinylog.kotlin.Logger

/** Runs commands and works on files in its own current folder, [dir], against which relative paths resolve. */
class Shell private constructor(private var dir: Path) : Closeable {
    /**
     * NEVER copies every link as a link. FOLLOW_EXTERNAL keeps links that resolve inside the
     * copied tree as links and copies the content behind any other.
     */
    enum class SymlinkFollowing { NEVER, FOLLOW_EXTERNAL }

    /**
     * Applies to every later cp until changed.
     */
    class CopyOptions {
        var remapSpec: RemapSpec? = null
    }

    /**
     * Applies to every later unzip until changed.
     */
    class ExtractOptions {
        var remapSpec: RemapSpec? = null
        /** Drops the one top folder that holds everything in the archive. */
        var skipSingleRoot = false
    }

    /** The level at which the shell logs what it does. */
    var loggingLevel: Level = Level.INFO
    var progressTracker: ProgressTracker = IgnoreProgress
    var symLinkFollowing = SymlinkFollowing.NEVER
    val copyOptions = CopyOptions()
    val extractOptions = ExtractOptions()
    /**
     * Holds every folder from mktmp until close deletes them.
     */
    private val temporaryFolders = ArrayList<Path>()

    fun dir(): Path = dir

    /**
     * Runs through `sh -c` in [dir], with the shell's output on this process's console. A non-zero
     * exit throws SubprocessFailed.
     */
    operator fun invoke(command: String) {
        log("$ $command")
        val exitCode = ProcessBuilder("sh", "-c", command).directory(dir.toFile()).inheritIO().start().waitFor()
        if (exitCode != 0) throw SubprocessFailed(command, exitCode)
    }

    /** Changes into the folder [name], creating it. */
    fun cd(name: String) {
        // Later relative paths resolve against the new folder.
        dir = Files.createDirectories(dir.resolve(name))
    }

    /** Runs [block] in the folder [path]. */
    fun <T> cd(path: Path, block: () -> T): T {
        // The previous folder comes back even when [block] throws. Unlike cd(name), nothing is
        // created.
        val previous = dir
        dir = dir.resolve(path)
        try {
            return block()
        } finally {
            dir = previous
        }
    }

    /** A new temporary folder, deleted on [close]. */
    fun mktmp(): Path = Files.createTempDirectory("shell").also { temporaryFolders.add(it) }

    /**
     * Sorted so listings come out in the same order on every file system.
     */
    fun ls(): List<Path> = Files.list(dir).use { it.sorted().toList() }

    fun mkdir(path: Path): Path = Files.createDirectories(dir.resolve(path))

    /** Copies like `cp -r`: into [dest] when that is a folder, else to that name. */
    fun cp(src: Path, dest: Path) {
        val source = dir.resolve(src)
        val target = dir.resolve(dest)
        log("cp -r $source $target")
        // `cp -r a out` gives out/a when out is a folder, else copies a to the name out.
        if (Files.isDirectory(target)) copy(source, source.fileName.toString(), target, source)
        else copy(source, target.fileName.toString(), target.parent, source)
    }

    /**
     * [relativePath] is the name under [root], and [tree] is the top of the copy, against which
     * links are judged.
     */
    private fun copy(from: Path, relativePath: String, root: Path, tree: Path) {
        if (Files.isSymbolicLink(from)) {
            val link = Files.readSymbolicLink(from)
            // The link is resolved against its own folder and normalized; a link inside [tree]
            // stays a link in every mode.
            if (symLinkFollowing != SymlinkFollowing.FOLLOW_EXTERNAL || from.resolveSibling(link).normalize().startsWith(tree)) {
                place(root, relativePath, copyOptions.remapSpec)?.let { Files.createSymbolicLink(it, link) }
                return
            }
        }
        if (Files.isDirectory(from))
            // The listing is taken fully and closed before recursing, so no directory stream stays
            // open across levels. Files.isDirectory follows links, so an external link to a folder
            // is copied as a folder.
            Files.list(from).use { it.toList() }.forEach { copy(it, "$relativePath/${it.fileName}", root, tree) }
        else
            place(root, relativePath, copyOptions.remapSpec)?.let { Files.copy(from, it, REPLACE_EXISTING, COPY_ATTRIBUTES) }
    }

    /** Where [relativePath] goes under [root] after [remapSpec], with its folder made and nothing in the way; null when dropped. */
    private fun place(root: Path, relativePath: String, remapSpec: RemapSpec?): Path? {
        // A remap that returns null drops the path, and the caller then writes nothing.
        val mapped = (if (remapSpec == null) relativePath else remapSpec.apply(relativePath)) ?: return null
        val target = root.resolve(mapped).normalize()
        // The parent is checked, not the target, so a name like `../../up` is refused before
        // anything is made.
        UserError.verify(isInside(target.parent, root), "$relativePath leads out of $root")
        Files.createDirectories(target.parent)
        // Deleting first lets the link creation and stream copy, which refuse to overwrite,
        // replace an earlier entry. An old link is removed, not followed.
        Files.deleteIfExists(target)
        return target
    }

    /** Whether [path] lies in [folder], as written and once the links that exist are followed. */
    private fun isInside(path: Path, folder: Path): Boolean {
        // toRealPath needs an existing path, so the nearest existing ancestor stands in for one
        // not made yet.
        fun realPath(of: Path) = generateSequence(of) { it.parent }.first(Files::exists).toRealPath()
        // The written check catches `..` names; the real check catches links already laid down
        // that lead out, as in `out -> /elsewhere` followed by `out/b`.
        return path.normalize().startsWith(folder.normalize()) && realPath(path).startsWith(realPath(folder))
    }

    /** Extracts a zip or (compressed) tar archive into [dest], following [extractOptions]. */
    fun unzip(archive: Path, dest: Path) {
        // Example for skipSingleRoot: entries pkg-1.0/bin/tool and pkg-1.0/lib/l give the one root
        // pkg-1.0, so bin/tool and lib/l are written. A top-level file adds "" and so keeps every
        // name.
        val source = dir.resolve(archive)
        val target = dir.resolve(dest)
        log("extract $source -> $target")
        // A first pass over the archive finds the top folder, when it is to be dropped.
        val singleRoot = if (!extractOptions.skipSingleRoot) null else readArchive(source) { entries ->
            generateSequence { entries.nextEntry }.map { it.name.substringBefore('/', "") }.distinct().toList()
        }.singleOrNull()?.ifEmpty { null }
        // The archive is opened again because the first pass used up its stream.
        readArchive(source) { entries ->
            for (entry in generateSequence { entries.nextEntry }) {
                val name = if (singleRoot == null) entry.name else entry.name.removePrefix("$singleRoot/")
                // Folders are made as files need them, and the root's own entry becomes empty once
                // its prefix is dropped.
                if (entry.isDirectory || name.isEmpty()) continue
                val file = place(target, name, extractOptions.remapSpec) ?: continue
                if (entry is TarArchiveEntry && entry.isSymbolicLink) {
                    // A relative link target is judged from the link's folder; an absolute one is
                    // judged as written.
                    UserError.verify(isInside(file.resolveSibling(entry.linkName), target), "$name links out of $target")
                    Files.createSymbolicLink(file, Path.of(entry.linkName))
                    continue
                }
                // The archive stream yields only the current entry's bytes.
                Files.copy(entries, file)
                // Sets the file executable when the tar mode has the owner-execute bit, octal 100.
                if (entry is TarArchiveEntry && entry.mode and 0b001_000_000 != 0) file.toFile().setExecutable(true)
            }
        }
    }

    /**
     * Both factories detect the format from the leading bytes, which needs a stream that can mark
     * and reset; hence each BufferedInputStream.
     */
    private fun <T> readArchive(archive: Path, block: (ArchiveInputStream<*>) -> T): T =
        BufferedInputStream(Files.newInputStream(archive)).use { raw ->
            val input = try {
                BufferedInputStream(CompressorStreamFactory().createCompressorInputStream(raw))
            } catch (e: CompressorException) {
                // Not compressed: the raw stream is read as an archive, and the bytes read for
                // detection are reset.
                raw
            }
            try {
                // An unknown or broken archive format becomes a UserError naming the archive.
                ArchiveStreamFactory().createArchiveInputStream<ArchiveInputStream<*>>(input).use(block)
            } catch (e: ArchiveException) {
                throw UserError("Can't extract $archive: ${e.message}", e)
            }
        }

    /**
     * The hex digest of a file or a whole tree, over the relative names and contents of its files. The algorithm
     * `fingerprint-metadata` hashes their names, sizes and modification times instead of their contents.
     */
    fun hash(path: Path, algorithm: String): String {
        val root = dir.resolve(path)
        // The metadata mode digests with SHA-256.
        val metadataOnly = algorithm == "fingerprint-metadata"
        val digest = MessageDigest.getInstance(if (metadataOnly) "SHA-256" else algorithm)
        // Sorted so the digest doesn't depend on listing order. For a single file the relative
        // name is empty, so only its content counts.
        val files = Files.walk(root).use { paths -> paths.filter { Files.isRegularFile(it) }.sorted().toList() }
        for (file in files) {
            // The NUL ends each name, so a name can't run into the data after it.
            digest.update("${root.relativize(file)}\u0000".toByteArray())
            if (metadataOnly)
                digest.update("${Files.size(file)} ${Files.getLastModifiedTime(file)}\u0000".toByteArray())
            else
                Files.newInputStream(file).use { it.copyTo(DigestOutputStream(OutputStream.nullOutputStream(), digest)) }
        }
        // An empty folder digests no input and still yields a hash.
        return HexFormat.of().formatHex(digest.digest())
    }

    /**
     * Deletes the temporary folders even when they aren't empty.
     */
    override fun close() {
        temporaryFolders.forEach { it.toFile().deleteRecursively() }
    }

    /**
     * OFF logs nothing.
     */
    private fun log(message: String) = when (loggingLevel) {
        Level.TRACE -> Logger.trace(message)
        Level.DEBUG -> Logger.debug(message)
        Level.INFO -> Logger.info(message)
        Level.WARN -> Logger.warn(message)
        Level.ERROR -> Logger.error(message)
        Level.OFF -> Unit
    }

    companion object {
        /**
         * Those are the extensions recognized as archives.
         */
        val supportedArchiveExtensions = listOf(".zip", ".tar", ".tar.gz", ".tgz", ".tar.bz2")

        /**
         * The folder is created and made absolute, so every path the shell resolves is absolute.
         */
        fun at(dir: Path) = Shell(Files.createDirectories(dir).toAbsolutePath())
    }
}
