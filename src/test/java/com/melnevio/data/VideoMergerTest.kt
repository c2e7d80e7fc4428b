/*
 * Runs VideoMerger with the ffmpeg found on PATH, using short clips that ffmpeg generates from its
 * lavfi test sources, and collects the full state flow of each merge. The join test checks four
 * things: the last state is Completed inside the output folder, no other file remains there,
 * ffmpeg decodes the result without errors, and its length is about that of both clips together.
 * The refusal test covers clips of different frame sizes and a single input.
 */
package com.melnevio.data

import com.melnevio.domain.DownloadErrorCode
import com.melnevio.domain.DownloadState
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class VideoMergerTest {

    @TempDir
    lateinit var dir: File

    /** Runs ffmpeg with [args]; returns its exit code and output. */
    private fun ffmpeg(vararg args: String): Pair<Int, String> {
        // -nostdin stops ffmpeg from reading the test's input. Merging stderr into stdout lets one
        // readText drain all output before waitFor, so the process cannot stall on a full pipe.
        val p = ProcessBuilder(listOf("ffmpeg", "-hide_banner", "-nostdin", *args)).redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText()
        assertTrue(p.waitFor(60, TimeUnit.SECONDS))
        return p.exitValue() to out
    }

    private fun clip(name: String, size: String = "160x120"): File {
        val f = File(dir, name)
        // Each clip is one second of test pattern plus a sine tone. -shortest cuts both streams to
        // the shorter one, so audio and video lengths match.
        val (code, out) = ffmpeg("-y", "-f", "lavfi", "-i", "testsrc=duration=1:size=$size:rate=25",
            "-f", "lavfi", "-i", "sine=duration=1", "-shortest", "-c:v", "mpeg4", "-c:a", "aac", f.absolutePath)
        assertEquals(0, code, out)
        return f
    }

    @Test
    fun `two clips are joined into one playable file`() {
        val out = File(dir, "out")
        val states = runBlocking { VideoMerger("ffmpeg").merge(listOf(clip("a.mp4"), clip("b.mp4")), out).toList() }

        val done = states.last() as DownloadState.Completed
        val merged = File(done.filePath)
        assertEquals(out, merged.parentFile)
        assertEquals(listOf(merged), out.listFiles()!!.toList()) // the hidden work folder is gone
        // Decoding to the null muxer with only errors logged means a zero exit code shows the
        // merged file plays through.
        val (code, log) = ffmpeg("-v", "error", "-i", merged.absolutePath, "-f", "null", "-")
        assertEquals(0, code, log)
        val ms = parseMediaInfo(ffmpeg("-i", merged.absolutePath).second).durationMs!!
        // Two one-second clips give about 2 000 ms, and the range allows for container and codec
        // rounding.
        assertTrue(ms in 1_800L..2_300L, "duration $ms")
    }

    @Test
    fun `clips of different shape or too few clips are refused`() {
        val out = File(dir, "out")
        val mismatch = runBlocking { VideoMerger("ffmpeg").merge(listOf(clip("a.mp4"), clip("b.mp4", "320x240")), out).toList() }
        assertEquals(DownloadErrorCode.MERGE_INCOMPATIBLE, (mismatch.last() as DownloadState.Error).code)
        // Passing only one clip ends in MERGE_FAILED rather than MERGE_INCOMPATIBLE.
        val tooFew = runBlocking { VideoMerger("ffmpeg").merge(listOf(File(dir, "a.mp4")), out).toList() }
        assertEquals(DownloadErrorCode.MERGE_FAILED, (tooFew.last() as DownloadState.Error).code)
    }
}
