/*
 * Tests the full download path. Each test generates media with ffmpeg into a site folder, serves
 * it from a local HttpServer started fresh on a free port, and runs real downloaders against it.
 * Every downloader and ffmpeg process created is kept in a list, so stopAll can cancel or kill it
 * after the test whether it passed or failed. The cases cover format queries, a named download,
 * cancellation with cleanup, a 404, stopping a live HLS recording, and the live-status probe with
 * its fallback.
 */
package com.melnevio.data

import com.melnevio.domain.DownloadErrorCode
import com.melnevio.domain.DownloadOptions
import com.melnevio.domain.Downloader
import com.melnevio.domain.DownloadState
import com.melnevio.domain.FormatQueryResult
import com.melnevio.domain.LiveProbeStatus
import com.melnevio.domain.classifyDownloadFailure
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * Drives the downloader the view model gets from [defaultDownloaderFactory] against yt-dlp and
 * ffmpeg from PATH, with media made by ffmpeg and served by a local HTTP server. Paths under
 * /slow/ are sent at about 20 KB/s, and .ts segments one second apart, as a live source would.
 */
class YtDlpDownloaderTest {

    /**
     * Holds both the served site and the download output, so each test starts from empty folders.
     */
    @TempDir
    lateinit var dir: File

    private lateinit var server: HttpServer
    private val processes = mutableListOf<Process>()
    private val downloaders = mutableListOf<Downloader>()
    /**
     * Computed on every access and created if missing, so both folders exist whenever a test or
     * the server handler uses them.
     */
    private val site get() = File(dir, "site").apply { mkdirs() }
    private val out get() = File(dir, "out").apply { mkdirs() }
    /**
     * The port is read from the running server, because it was bound to port 0 and the system
     * chose it.
     */
    private fun url(path: String) = "http://127.0.0.1:${server.address.port}/$path"

    @BeforeEach
    fun startServer() {
        // Port 0 lets the system pick a free port, and the backlog of 0 keeps the default.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // A cached pool serves slow transfers and delayed segments in parallel instead of one
        // request after another.
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { serve(it) }
        server.start()
    }

    /** A downloader as the view model gets it; whatever it still runs is stopped after the test. */
    private fun downloader() = defaultDownloaderFactory.create().also { downloaders += it }

    @AfterEach
    fun stopAll() {
        // Downloaders are cancelled first, then every process is killed. Each kill waits up to ten
        // seconds, so nothing is still writing into the temporary folder when JUnit removes it.
        downloaders.forEach { it.cancel() }
        processes.forEach { it.destroyForcibly(); it.waitFor(10, TimeUnit.SECONDS) }
        server.stop(0)
    }

    /**
     * use closes the exchange on every path out, including the early returns for 404 and HEAD.
     */
    private fun serve(ex: HttpExchange) = ex.use {
        val slow = ex.requestURI.path.startsWith("/slow/")
        // The /slow/ prefix changes only the pacing; both forms of the path map to the same file
        // under site.
        val file = File(site, ex.requestURI.path.removePrefix("/slow/").removePrefix("/"))
        if (!file.isFile) {
            // A length of -1 sends the status with no body.
            ex.sendResponseHeaders(404, -1)
            return
        }
        // Each .ts segment waits one second before it is sent, so segments arrive at about live
        // pace.
        if (file.extension == "ts") Thread.sleep(1_000)
        val bytes = file.readBytes()
        ex.responseHeaders.add("Content-Type", if (file.extension == "mp4") "video/mp4" else "application/octet-stream")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        // HEAD gets the real length in its headers but no body.
        if (ex.requestMethod == "HEAD") return
        // Slow paths go out in 2 048-byte chunks with 100 ms pauses. Otherwise one chunk holds the
        // whole file, and coerceAtLeast(1) keeps chunked from throwing on an empty file.
        bytes.asList().chunked(if (slow) 2_048 else bytes.size.coerceAtLeast(1)).forEach { chunk ->
            ex.responseBody.write(chunk.toByteArray())
            ex.responseBody.flush()
            if (slow) Thread.sleep(100)
        }
    }

    /**
     * Every process started is tracked so stopAll kills it, including the live encoder, which
     * never ends on its own.
     */
    private fun ffmpeg(vararg args: String): Process =
        ProcessBuilder(listOf("ffmpeg", "-hide_banner", "-nostdin", *args)).redirectErrorStream(true).start()
            .also { processes += it }

    /** Runs ffmpeg to its end; returns exit code and output. */
    private fun ffmpegRun(vararg args: String): Pair<Int, String> {
        val p = ffmpeg(*args)
        // Reading to the end of the stream before waitFor keeps the merged output pipe from
        // filling up and stalling ffmpeg.
        val text = p.inputStream.bufferedReader().readText()
        assertTrue(p.waitFor(60, TimeUnit.SECONDS))
        return p.exitValue() to text
    }

    private fun clip(): File {
        // Always the same name, so tests can request it as clip.mp4.
        val f = File(site, "clip.mp4")
        val (code, log) = ffmpegRun("-y", "-f", "lavfi", "-i", "testsrc=duration=3:size=320x240:rate=25",
            "-f", "lavfi", "-i", "sine=duration=3", "-shortest", "-c:v", "libx264", "-c:a", "aac", f.absolutePath)
        assertEquals(0, code, log)
        return f
    }

    private fun assertNoTempLeft() =
        assertTrue(out.listFiles().orEmpty().none { it.name == ".svd-tmp" }, "temp folder left: ${out.list()?.toList()}")

    @Test
    fun `queryFormats lists the served clip's format and title`() {
        clip()
        // The expected title is the served file name without its extension.
        val result = runBlocking { downloader().queryFormats(url("clip.mp4")) }

        val success = result as FormatQueryResult.Success
        assertEquals("clip", success.title)
        assertEquals("mp4", success.formats.single().extension)
    }

    @Test
    fun `download writes the chosen name into the chosen folder`() {
        val source = clip()
        val options = DownloadOptions(url = url("clip.mp4"), outputDir = out.absolutePath, fileName = "my clip")
        // toList collects every state until the flow ends, so the last element is the final
        // outcome.
        val states = runBlocking { downloader().download(options).toList() }

        val done = states.last() as DownloadState.Completed
        assertEquals(File(out, "my clip.mp4").absolutePath, done.filePath)
        // An equal byte length shows the served file arrived whole.
        assertEquals(source.length(), File(done.filePath).length())
        assertTrue(states.any { it is DownloadState.Downloading }, "no progress in $states")
        // The output folder holds only the final file, so no temporary or partial files are left.
        assertEquals(listOf("my clip.mp4"), out.list()!!.toList())
    }

    @Test
    fun `cancel stops a running download and cleans up`() {
        clip()
        val downloader = downloader()
        // The slow path keeps the transfer running long enough to cancel it partway through.
        val options = DownloadOptions(url = url("slow/clip.mp4"), outputDir = out.absolutePath, fileName = "slow")
        val states = runBlocking {
            withTimeout(60_000) {
                // The flag limits cancel to one call, because Downloading states keep arriving
                // until the flow ends.
                var cancelled = false
                downloader.download(options).onEach {
                    if (it is DownloadState.Downloading && !cancelled) {
                        cancelled = true
                        downloader.cancel()
                    }
                }.toList()
            }
        }

        // The cancelled download ends as CANCELED, and the output folder is empty, with no partial
        // file left.
        assertEquals(DownloadErrorCode.CANCELED, (states.last() as DownloadState.Error).code)
        assertTrue(out.list().orEmpty().isEmpty(), "left in output: ${out.list()?.toList()}")
    }

    @Test
    fun `a URL answering 404 ends in the classified error`() {
        val options = DownloadOptions(url = url("missing.mp4"), outputDir = out.absolutePath)
        val states = runBlocking { downloader().download(options).toList() }

        val error = states.last() as DownloadState.Error
        // The code must equal what classifyDownloadFailure gives for the error's own detail, and
        // for a 404 that code is DOWNLOAD_FAILED.
        assertEquals(classifyDownloadFailure(error.detail), error.code)
        assertEquals(DownloadErrorCode.DOWNLOAD_FAILED, error.code)
        assertNoTempLeft()
    }

    @Test
    fun `a live HLS stream stopped with cancel is finalized to a playable mp4`() {
        val live = File(site, "live").apply { mkdirs() }
        // The encoder started below writes this playlist and one-second segments into live until
        // stopAll kills it. Its output is drained on a daemon thread, so a full pipe cannot stall
        // it.
        val playlist = File(live, "stream.m3u8")
        // A constant 2 Mbit/s, so a few segments pass the minimum size of a kept recording.
        ffmpeg("-readrate", "4", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25", "-f", "lavfi", "-i", "sine",
            "-c:v", "libx264", "-preset", "ultrafast", "-b:v", "2M", "-minrate", "2M", "-maxrate", "2M",
            "-bufsize", "2M", "-x264-params", "nal-hrd=cbr", "-g", "25", "-c:a", "aac",
            "-f", "hls", "-hls_time", "1", "-hls_list_size", "0", playlist.absolutePath)
            .also { p -> Thread { p.inputStream.readAllBytes() }.apply { isDaemon = true }.start() }
        val downloader = downloader()
        // With isLive set, stopping by cancel ends in Completed with a finished file, unlike the
        // plain cancel test, which ends in CANCELED.
        val options = DownloadOptions(url = url("live/stream.m3u8"), outputDir = out.absolutePath, fileName = "rec", isLive = true)

        var stoppedWhileRecording = false
        val states = runBlocking {
            withTimeout(90_000) {
                // Waits until the playlist names at least eight segments (splitting on .ts gives
                // one more piece than there are segments), so the download starts with a backlog.
                while (playlist.takeIf { it.isFile }?.readText()?.split(".ts").orEmpty().size < 9) delay(200)
                // The download runs on IO in its own coroutine, so this coroutine can watch the
                // output grow and then call cancel.
                val job = async(Dispatchers.IO) { downloader.download(options).toList() }
                // Sums every file under out whose name starts with rec, including files in
                // subfolders such as the work folder.
                val recording = { out.walkTopDown().filter { it.isFile && it.name.startsWith("rec") }.sumOf { it.length() } }
                // Waits for 700 000 recorded bytes, unless the download ends on its own first.
                while (recording() < 700_000L && !job.isCompleted) delay(200)
                // Captured before cancel, so the assertion can tell a stop by cancel from a
                // recording that ended by itself.
                stoppedWhileRecording = !job.isCompleted
                downloader.cancel()
                job.await()
            }
        }

        assertTrue(stoppedWhileRecording, "recording ended before the stop: $states")
        val done = states.last() as DownloadState.Completed
        val mp4 = File(done.filePath)
        // The finished file is rec.mp4, directly under out.
        assertEquals(File(out, "rec.mp4"), mp4)
        val (code, log) = ffmpegRun("-v", "error", "-i", mp4.absolutePath, "-f", "null", "-")
        assertEquals(0, code, log)
        val info = ffmpegRun("-i", mp4.absolutePath).second
        // ffmpeg must report the mp4 family container and H.264 video, so the result is an mp4
        // file rather than the segments as served.
        assertTrue(info.contains("mov,mp4") && info.contains("Video: h264"), info)
        assertNoTempLeft()
    }

    @Test
    fun `a room's direct status is used, and a failed direct check falls back to the is_live probe`() {
        // Builds a YtDlpDownloader whose direct fetch returns reply and whose is_live runner
        // always answers False; a null reply stands for a failed direct check.
        fun probe(reply: String?) = runBlocking {
            YtDlpDownloader(
                fetchChaturbateEdgeForProbe = { reply },
                directProbeGate = DirectProbeGate(),
                directSiteProbe = true,
                isLiveProbeRunner = { _, _ -> "False" to false },
            ).probeLiveStatus("https://chaturbate.com/some_room/")
        }

        // A public status gives LIVE and a private one NOT_PUBLIC, straight from the direct reply.
        // A null reply falls back to the runner, whose False gives OFFLINE.
        assertEquals(LiveProbeStatus.LIVE, probe("""{"room_status": "public", "url": "x"}"""))
        assertEquals(LiveProbeStatus.NOT_PUBLIC, probe("""{"room_status": "private"}"""))
        assertEquals(LiveProbeStatus.OFFLINE, probe(null))
    }
}
