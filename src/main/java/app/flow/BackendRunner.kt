/*
 * Lazily builds one AnalysisBackend for a folder that is a directory and caches it.
 */
package app.flow

import java.nio.file.Files
import java.nio.file.Path

/**
 * Holds the open folder, none when [folder] is not a directory, and hands each call the folder's
 * [AnalysisBackend], made once.
 */
class BackendRunner(folder: Path?) {
    private val root: Path? = folder?.takeIf { Files.isDirectory(it) }
    private var backend: AnalysisBackend? = null

    /** Runs [block] on the backend; [onUnavailable] when the folder's index can't be made. */
    fun <T> withBackend(onUnavailable: T, block: (AnalysisBackend) -> T): T {
        // A missing or non-directory folder throws NoFolderException; it does not return
        // onUnavailable.
        val folder = root ?: throw NoFolderException()
        // A failed build is not cached, so every later call tries to index the folder again.
        val ready = backend ?: runCatching { AnalysisBackend(folder) }.getOrNull()?.also { backend = it }
        return if (ready == null) onUnavailable else block(ready)
    }
}
