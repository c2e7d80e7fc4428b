package com.melnevio.data

import java.io.File
import java.io.FileOutputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Crash/hard-kill-safe persistence for small state files (JSON lists, settings).
 *
 * Guarantees this object gives:
 *   - a write is either wholly the old version or wholly the new version, never
 *     a half-written document the app then chokes on, because we write a temp
 *     file, fsync it, then atomically rename it over the target;
 *   - before replacing a file we keep the previous VERIFIED-GOOD version as
 *     `<name>.bak`, so a truncation of the primary can be rolled back to the
 *     last state that actually parsed — but ONLY when the previous version
 *     genuinely parsed, so a corrupt file can never overwrite a recoverable
 *     backup;
 *   - on read, if the primary is unreadable we first set the broken bytes aside
 *     as `<name>.corrupt-<timestamp>`, then fall back to the backup, then to null.
 *
 * This is BEST-EFFORT against in-flight damage (a kill mid-write of the temp, or
 * a single-file truncation). Total data loss is still possible if BOTH the
 * primary and the backup vanish, or if the filesystem does not honour
 * fsync/rename ordering.
 */
object AtomicFileStore {

    private const val TAG = "persist"

    /** Path of the rollback copy kept alongside [file]. */
    fun backupOf(file: File): File = File(file.parentFile, "${file.name}.bak")

    /**
     * Atomically replace [file] with [text].
     *
     * [parse] is used to verify the CURRENT primary is good before it is copied
     * to the backup — so the backup is only ever advanced by a known-good
     * version, never by a file that is already truncated/garbled.
     */
    @Synchronized
    fun <T> write(file: File, text: String, parse: (String) -> T) {
        // parentFile is null for a bare relative name; the temp file is then created in the
        // default temp directory.
        val parent = file.parentFile
        parent?.mkdirs()

        // Before overwriting, preserve the previous good version (if it parses).
        if (file.exists() && isValid(file, parse)) {
            // The copy happens before the temp write, so the backup always holds a version that
            // parsed before this write began.
            Files.copy(
                file.toPath(),
                backupOf(file).toPath(),
                StandardCopyOption.REPLACE_EXISTING,
            )
        }

        // Write to a sibling temp file, flush to disk, then rename over the target.
        // A same-directory rename is atomic; the target is never observed partial.
        val tmp = File.createTempFile("${file.name}.", ".tmp", parent)
        try {
            FileOutputStream(tmp).use { out ->
                out.write(text.toByteArray(Charsets.UTF_8))
                // The bytes must reach disk before the rename; otherwise a crash could leave the
                // renamed target empty or short.
                out.fd.sync()
            }
            // The temp file sits in the target's directory, so the rename stays on one filesystem
            // and can be atomic.
            moveReplacing(tmp, file)
        } finally {
            // After a successful move the temp path no longer exists, so this delete returns
            // false; after a failure it removes the leftover.
            tmp.delete() // no-op after a successful rename
        }
    }

    /**
     * Read the file, recovering from damage rather than throwing.
     *
     * Order: try the primary; if it fails, keep its bytes as a `.corrupt` artifact,
     * then try the `.bak`; if that also fails (or neither exists) return null.
     * A value recovered from the backup is copied back over the primary.
     */
    @Synchronized
    fun <T> read(file: File, parse: (String) -> T): T? {
        // Try the primary first.
        if (file.exists()) {
            try {
                // Any exception from parse counts as corruption, not just I/O errors, so malformed
                // content falls through to the backup.
                return parse(file.readText(Charsets.UTF_8))
            } catch (e: Exception) {
                // Preserve exactly what is on disk so we can see the failure,
                // then move on to the backup. This never deletes the primary.
                val corrupt = File(file.parentFile, "${file.name}.corrupt-${System.currentTimeMillis()}")
                // A failed copy is ignored so that the backup can still be tried; the millisecond
                // stamp keeps repeated failures from overwriting each other.
                runCatching { Files.copy(file.toPath(), corrupt.toPath()) }
                DebugLog.log(TAG, "${file.name} unreadable (${file.length()} bytes, ${e.javaClass.simpleName}) → kept as ${corrupt.name}")
            }
        }

        // Fall back to the last-good backup.
        val bak = backupOf(file)
        if (bak.exists()) {
            return try {
                // The backup is parsed before it is copied back, so an unreadable backup never
                // replaces the primary.
                val restored = parse(bak.readText(Charsets.UTF_8))
                // Make the primary good again.
                Files.copy(bak.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
                DebugLog.log(TAG, "${file.name} restored from ${bak.name}")
                restored
            } catch (e: Exception) {
                DebugLog.log(TAG, "${bak.name} unreadable too (${e.javaClass.simpleName})")
                // Both copies stay on disk untouched, apart from the .corrupt artifact.
                null
            }
        }
        return null
    }

    /**
     * This reads and parses the whole file once more purely as a check; the result is discarded.
     */
    private fun <T> isValid(file: File, parse: (String) -> T): Boolean =
        runCatching { parse(file.readText(Charsets.UTF_8)) }.isSuccess

    private fun moveReplacing(from: File, to: File) {
        try {
            Files.move(
                from.toPath(), to.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } catch (e: AtomicMoveNotSupportedException) {
            // Without ATOMIC_MOVE a crash mid-move may leave the target in either state, but the
            // fsynced temp file still holds the new text.
            Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }
}
