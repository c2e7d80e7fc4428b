/*
 * Runs MainViewModel as the program assembles it, but with settings kept in memory and a temporary
 * persistence folder, and with real yt-dlp downloads. The companion starts, once for the whole
 * class, a loopback media server with an ffmpeg-made clip and a server that refuses every licence
 * and trial call. It also sets system properties that aim the view model's server base, yt-dlp
 * release host and extension port at local endpoints. Anything that goes through the licence gate
 * therefore ends in DailyLimitReached, while finishStartDownload goes past the gate to exercise
 * real downloads, retries, queries and merges. Settings are checked by writing with one view model
 * and reading with a fresh one on the same store.
 */
package com.melnevio.presentation

import com.melnevio.data.DownloadPersistence
import com.melnevio.data.KeyValueStore
import com.melnevio.data.SchedulePersistence
import com.melnevio.data.WatchPersistence
import com.melnevio.domain.DownloadState
import com.melnevio.domain.ScheduleStatus
import com.melnevio.domain.ScheduledRecording
import com.melnevio.domain.VideoQueryResult
import com.melnevio.domain.WatchSort
import com.melnevio.domain.WatchTrimMode
import com.melnevio.i18n.Language
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URI
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

class MainViewModelTest {

    /** Settings kept in memory, so a second view model on the same store reads what the first wrote. */
    private class MemoryStore : KeyValueStore {
        /**
         * Every value is stored as a string. getLong falls back to the default when the text is
         * missing or not a number, but getBoolean only when it is missing.
         */
        val map = ConcurrentHashMap<String, String>()
        override fun get(key: String, defaultValue: String?) = map[key] ?: defaultValue
        override fun put(key: String, value: String) { map[key] = value }
        override fun getLong(key: String, defaultValue: Long) = map[key]?.toLongOrNull() ?: defaultValue
        override fun putLong(key: String, value: Long) { map[key] = value.toString() }
        override fun getBoolean(key: String, defaultValue: Boolean) = map[key]?.toBoolean() ?: defaultValue
        override fun putBoolean(key: String, value: Boolean) { map[key] = value.toString() }
        override fun remove(key: String) { map.remove(key) }
        override fun flush() {}
    }

    /**
     * JUnit builds a new instance per test by default, so each test gets its own folder and
     * persisted downloads do not carry over between tests.
     */
    private val dir: File = Files.createTempDirectory("vm-test").toFile()
    /**
     * Downloads go to "out" under the temp folder, which the completed-file test checks as the
     * file's parent.
     */
    private val store = MemoryStore().apply { put("download_dir", File(dir, "out").path) }

    /** The view model as the program builds it, but for the settings store and persistence folder. */
    private fun viewModel() = MainViewModel(
        settings = store,
        loadPersisted = { DownloadPersistence.load(dir) },
        savePersisted = { DownloadPersistence.save(it, dir) },
        loadSchedules = { SchedulePersistence.load(dir) },
        saveSchedules = { SchedulePersistence.save(it, dir) },
        loadWatches = { WatchPersistence.load(dir) },
        saveWatches = { WatchPersistence.save(it, dir) },
    )

    /**
     * Bounds the block at 90 seconds so that any flow wait which never matches fails instead of
     * hanging. The view model is disposed in finally, so a failed assertion or a timeout still
     * releases it.
     */
    private fun <T> using(vm: MainViewModel, block: suspend CoroutineScope.(MainViewModel) -> T): T =
        try { runBlocking { withTimeout(90_000) { block(vm) } } } finally { vm.dispose() }

    /** Starts a download behind the licence gate, as the gate does once it has let it through. */
    private suspend fun started(vm: MainViewModel, url: String, name: String?, trialRecorded: Boolean = false) =
        (vm.finishStartDownload(url, name, null, "manual", false, null, trialRecorded) as MainViewModel.StartOutcome.Started).itemId

    /** Starts a download behind the licence gate and waits until it has completed. */
    private suspend fun downloaded(vm: MainViewModel, name: String): String {
        // first suspends until an emitted list shows this id as Completed.
        val id = started(vm, clipUrl, name)
        vm.downloads.first { list -> list.any { it.id == id && it.state is DownloadState.Completed } }
        return id
    }

    @Test
    fun `without a licence downloads and due schedules are refused`() {
        // The schedule began a second ago and ends a minute from now, so it is due as soon as the
        // view model loads it.
        val now = System.currentTimeMillis()
        SchedulePersistence.save(listOf(ScheduledRecording("s1", clipUrl, startAtEpochMs = now - 1_000,
            stopAtEpochMs = now + 60_000, createdAtEpochMs = now)), dir)
        using(viewModel()) { vm ->
            val error = async(start = CoroutineStart.UNDISPATCHED) { vm.downloadError.first() }
            // The collector started undispatched just above is already subscribed to downloadError
            // when this call runs, so the emitted error cannot slip past it.
            vm.startDownload(clipUrl, "clip", null)
            assertEquals(MainViewModel.DownloadError.DailyLimitReached, error.await())
            // Waits until the schedule leaves PENDING, then expects FAILED with the gate's
            // daily_limit reason.
            val schedule = vm.schedules.first { it.single().status != ScheduleStatus.PENDING }.single()
            assertEquals(ScheduleStatus.FAILED, schedule.status)
            assertEquals("daily_limit", schedule.failReason)
            // A refused gate adds nothing to the download list.
            assertTrue(vm.downloads.value.isEmpty())
        }
    }

    @Test
    fun `a served clip downloads, completes and is loaded back`() {
        // The first view model downloads and is disposed. A second one on the same folder must
        // load the completed item back from disk.
        val id = using(viewModel()) { vm -> downloaded(vm, "clip") }
        using(viewModel()) { vm ->
            val item = vm.downloads.value.single { it.id == id }
            val file = File((item.state as DownloadState.Completed).filePath)
            // The file must exist with content and sit in the configured download folder.
            assertTrue(file.length() > 0, "downloaded file $file")
            assertEquals(File(dir, "out"), file.parentFile)
        }
    }

    @Test
    fun `a download started with no name takes the name yt-dlp reports`() = using(viewModel()) { vm ->
        val id = started(vm, clipUrl, null)
        // With a null name, fileName must equal the saved file's name without its extension.
        val item = vm.downloads.first { list -> list.any { it.id == id && it.state is DownloadState.Completed } }.single { it.id == id }
        assertEquals(File((item.state as DownloadState.Completed).filePath).nameWithoutExtension, item.fileName)
    }

    @Test
    fun `a failed download is retried within its limit, and past the gate only once its trial was recorded`() =
        using(viewModel()) { vm ->
            vm.setMaxRetries(1)
            // The media server answers this path with 404, so every attempt fails.
            val missing = clipUrl.replace("clip.mp4", "missing.mp4")
            // Marked as already recorded, so its automatic retry may pass the gate.
            val recorded = started(vm, missing, "recorded", trialRecorded = true)
            // With max retries 1, waits until one retry has been made and has also failed; after
            // that canRetry is false.
            val list = vm.downloads.first { it.any { d -> d.id == recorded && d.retryCount == 1 && d.state is DownloadState.Error } }
            assertFalse(list.single { it.id == recorded }.canRetry)
            val error = async(start = CoroutineStart.UNDISPATCHED) { vm.downloadError.first() }
            // Without a recorded trial, the retry goes back through the gate. The refusing server
            // turns that into DailyLimitReached, and retryCount stays 0.
            val unrecorded = started(vm, missing, "unrecorded")
            assertEquals(MainViewModel.DownloadError.DailyLimitReached, error.await())
            assertEquals(0, vm.downloads.value.single { it.id == unrecorded }.retryCount)
        }

    @Test
    fun `a query lists the served clip's formats and one can be picked`() = using(viewModel()) { vm ->
        vm.queryVideo(clipUrl)
        // Waits for either final result, so a failed query fails the cast below instead of waiting
        // for the timeout.
        val result = vm.videoQueryResult.first { it is VideoQueryResult.Formats || it is VideoQueryResult.Error }
        val formats = (result as VideoQueryResult.Formats).formats
        assertTrue(formats.isNotEmpty())
        vm.selectFormat(formats.last())
        assertEquals(formats.last(), vm.selectedFormat.value)
    }

    @Test
    fun `the extension server hands downloads to the gate and watches to the watch list`() = using(viewModel()) { vm ->
        val error = async(start = CoroutineStart.UNDISPATCHED) { vm.downloadError.first() }
        // The extension server listens on the port set in serve(). It accepts the request with 200
        // and passes it to the licence gate, which refuses it.
        val reply = post("/download", """{"url":"$clipUrl","referer":"http://127.0.0.1/page","fileName":"from-ext"}""")
        assertEquals(200, reply.first)
        assertEquals(MainViewModel.DownloadError.DailyLimitReached, error.await())
        // Watches need Pro, so the reply names NOT_PRO and the watch list stays empty.
        val watch = post("/watch", """{"url":"https://example.invalid/channel"}""")
        assertTrue(watch.second.contains("NOT_PRO"), watch.second)
        assertTrue(vm.watches.value.isEmpty())
    }

    @Test
    fun `joining two completed downloads gives one file`() = using(viewModel()) { vm ->
        val first = downloaded(vm, "part1")
        val second = downloaded(vm, "part2")
        // Merge select mode is switched on before the two ids are toggled and merged.
        vm.setMergeSelectMode(true)
        vm.toggleMergeSelection(first)
        vm.toggleMergeSelection(second)
        vm.mergeSelected()
        // The merged item is found by its source "merge". Its file must be larger than one part,
        // and the selection must be empty afterwards.
        val merged = vm.downloads.first { list -> list.any { it.source == "merge" && it.state is DownloadState.Completed } }
            .single { it.source == "merge" }
        val part = vm.downloads.value.single { it.id == first }.state as DownloadState.Completed
        val file = File((merged.state as DownloadState.Completed).filePath)
        assertTrue(file.length() > File(part.filePath).length(), "merged file $file")
        assertTrue(vm.mergeSelection.value.isEmpty())
    }

    @Test
    fun `each setting is stored and read back by a new view model`() {
        // All setters run on one view model, which is then disposed. The second view model must
        // read each value back from the shared store.
        using(viewModel()) { vm ->
            vm.setWatchSort(WatchSort.NAME)
            vm.setWatchDefaultKeep(7)
            vm.setWatchDefaultTrimMode(WatchTrimMode.DELETE)
            vm.setAutoRetryEnabled(false)
            vm.setOrganizeByDomain(true)
            vm.setOrganizeByChannel(false)
            vm.setLanguage(Language.entries.last())
            vm.setPreferredBrowser("firefox")
            vm.setDownloadDir(File(dir, "elsewhere").path)
            vm.dismissCookieNudge()
        }
        using(viewModel()) { vm ->
            assertEquals(WatchSort.NAME, vm.watchSort.value)
            assertEquals(7, vm.watchDefaultKeep.value)
            assertEquals(WatchTrimMode.DELETE, vm.watchDefaultTrimMode.value)
            assertEquals(false, vm.autoRetryEnabled.value)
            assertEquals(true, vm.organizeByDomain.value)
            assertEquals(false, vm.organizeByChannel.value)
            assertEquals(Language.entries.last(), vm.language.value)
            assertEquals("firefox", vm.preferredBrowser.value)
            assertEquals(File(dir, "elsewhere").path, vm.downloadDir.value)
            assertEquals(false, vm.cookieNudgeVisible.value)
        }
    }

    companion object {
        /**
         * Shared by every test; started in serve() and stopped in stop().
         */
        private lateinit var media: HttpServer
        private lateinit var licence: HttpServer
        /**
         * Read by the instance helpers, so it is not private.
         */
        lateinit var clipUrl: String

        /**
         * Binds to loopback on a free port, lets the caller add contexts, then starts the server.
         */
        private fun server(configure: HttpServer.() -> Unit) =
            HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply { configure(); start() }

        @JvmStatic
        @BeforeAll
        fun serve() {
            val folder = Files.createTempDirectory("vm-media").toFile()
            val clip = File(folder, "clip.mp4")
            // ffmpeg must be on the PATH. It makes a 2-second 160x120 test pattern with a sine
            // tone, encoded as H.264 and AAC.
            val ffmpeg = ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=2:size=160x120:rate=25",
                "-f", "lavfi", "-i", "sine=duration=2", "-shortest", "-c:v", "libx264", "-c:a", "aac", clip.path)
                .inheritIO().start()
            // A non-zero exit fails the whole class before any server starts.
            check(ffmpeg.waitFor() == 0) { "ffmpeg could not make the test clip" }
            media = server {
                createContext("/") { ex ->
                    val file = File(folder, ex.requestURI.path.removePrefix("/"))
                    if (!file.isFile) { ex.sendResponseHeaders(404, -1); ex.close(); return@createContext }
                    ex.responseHeaders.set("Content-Type", "video/mp4")
                    // A length of -1 sends headers with no body, as HEAD needs, while GET gets the
                    // whole file.
                    val body = if (ex.requestMethod == "HEAD") null else file.readBytes()
                    ex.sendResponseHeaders(200, body?.size?.toLong() ?: -1)
                    body?.let { ex.responseBody.write(it) }
                    ex.close()
                }
            }
            clipUrl = "http://127.0.0.1:${media.address.port}/clip.mp4"
            // The licence and trial server stand-in: it refuses every call.
            licence = server {
                createContext("/") { ex ->
                    val body = """{"success":false,"error":"refused"}""".toByteArray()
                    ex.sendResponseHeaders(403, body.size.toLong())
                    ex.responseBody.write(body)
                    ex.close()
                }
            }
            // Set in BeforeAll, so these properties are in place before any test builds a view
            // model.
            System.setProperty("svd.server.base", "http://127.0.0.1:${licence.address.port}")
            // yt-dlp's release host, asked after some download errors, is the refusing server too.
            System.setProperty("svd.ytdlp.release.base", "http://127.0.0.1:${licence.address.port}")
            // Binding port 0 and closing the socket at once leaves a free port for the view
            // model's extension server.
            System.setProperty("svd.extension.port", ServerSocket(0).use { it.localPort }.toString())
        }

        @JvmStatic
        @AfterAll
        fun stop() {
            media.stop(0)
            licence.stop(0)
        }

        /** POSTs JSON to the extension server the view model started; returns status and body. */
        private fun post(path: String, json: String): Pair<Int, String> {
            // Uses the port chosen in serve().
            val conn = URI("http://127.0.0.1:${System.getProperty("svd.extension.port")}$path").toURL().openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(json.toByteArray()) }
            val code = conn.responseCode
            // Below 400 the body comes from inputStream, otherwise from errorStream, which can be
            // null; orEmpty turns a missing body into an empty string.
            val body = (if (code < 400) conn.inputStream else conn.errorStream)?.use { it.readBytes().decodeToString() }.orEmpty()
            return code to body
        }
    }
}
