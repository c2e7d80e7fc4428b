/*
 * Downloads a URL with a curl child process into a temporary directory created under the output
 * directory, and moves the file out only if it passes the checks. downloadWithCurl first validates
 * the target path with isInsideDirectory and then builds the command. It stores the process in
 * currentProcess and reads curl's merged output line by line to emit progress states. It then
 * judges the result from the exit code and the file size. Every return or throw removes the
 * temporary directory, and the finally block clears currentProcess.
 */
package com.melnevio.data

import com.melnevio.domain.DownloadErrorCode
import com.melnevio.domain.DownloadOptions
import com.melnevio.domain.DownloadState
import com.melnevio.domain.Downloader
import com.melnevio.domain.classifyDownloadFailure
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector
import kotlin.text.Charsets

// This file shows part 7 of 13 of the YtDlpDownloader class. This part holds the
// curl-based download fallback, which runs curl as a process, reports progress,
// and builds the result from its output. Members used here but declared in other
// parts:
//   private fun createHiddenTempDir(outputDir: String): File
//   private fun cleanupHiddenTempDir(downloadDir: File)
//   private fun moveToFinalDestination(path: String, downloadDir: File, outputDir: String, overwrite: Boolean = false, keepTemp: Boolean = false): String?
//   companion object Companion
//   class DownloadResult
class YtDlpDownloader : Downloader {

    @Volatile
    private var currentProcess: Process? = null

    /**
     * Read right after curl starts, so a cancel flagged before currentProcess was assigned still
     * kills the new process.
     */
    @Volatile
    private var cancelRequested = false

    /**
     * curl fallback: streams the video directly from the URL via HTTP GET.
     */
    internal suspend fun downloadWithCurl(
        options: DownloadOptions,
        collector: FlowCollector<DownloadState>
    ): DownloadResult {
        val url = options.url
        val outputDir = options.outputDir
        val fileName = options.fileName ?: url.substringAfterLast("/")
            .substringBefore("?")
            .ifBlank { "video.mp4" }

        val downloadDir = createHiddenTempDir(outputDir)
        val outputFile = File(downloadDir, fileName)
        // Rejects names whose canonical path leaves downloadDir, such as "../x.mp4", before curl
        // runs. The empty temporary directory is removed first.
        if (!isInsideDirectory(outputFile, downloadDir)) {
            cleanupHiddenTempDir(downloadDir)
            val errorMsg = "curl 다운로드 실패 — 잘못된 파일 이름: $fileName"
            captureError(errorMsg, url)
            return DownloadResult(
                success = false,
                filePath = null,
                errorMessage = errorMsg,
                errorDetails = null,
                errorCode = DownloadErrorCode.DOWNLOAD_FAILED
            )
        }

        // The --write-out summary line is printed after the transfer, and the error path later
        // finds it by its HTTP_CODE= marker.
        val command = mutableListOf(
            "curl",
            "-L",           // follow redirects
            "-v",           // verbose: TLS + HTTP headers for diagnosis
            "-o", outputFile.absolutePath,
            "--write-out", "HTTP_CODE=%{http_code} SIZE=%{size_download} TIME=%{time_total} RESOLVED=%{remote_ip}:%{remote_port} EFF_URL=%{url_effective}\n"
        )
        command += listOf("-H", "User-Agent: Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36")
        if (!options.referer.isNullOrBlank()) {
            command += listOf("-H", "Referer: ${options.referer}")
        }
        // The URL goes after all options.
        command += url

        DebugLog.log("curl", "command: ${command.joinToString(" ")}")
        log("[DEBUG] curl fallback: ${command.joinToString(" ")}")

        try {
            // Merging stderr means one reader drains curl's verbose log, progress meter and
            // summary together, so neither pipe is left unread.
            val process = ProcessBuilder(command)
                .redirectErrorStream(true)
                .start()
            currentProcess = process
            // Killing the process here closes its output, so the read loop below ends quickly and
            // the failure path runs.
            if (cancelRequested) {
                process.destroyForcibly()
            }

            // Emits a 0% state before curl writes anything.
            collector.emit(DownloadState.Downloading(0f, "", ""))

            BufferedReader(InputStreamReader(process.inputStream, Charsets.UTF_8)).let { reader ->
                val allLines = mutableListOf<String>()
                var line: String?

                while (reader.readLine().also { line = it } != null) {
                    val l = line ?: continue
                    allLines.add(l)

                    // Takes the first number followed by "%" on a line. For example, "  45.2% ..."
                    // yields 45.2, and an unparsable match falls back to 0.
                    val progressMatch = Regex("""(\d+\.?\d*)%""").find(l)
                    if (progressMatch != null) {
                        val pct = progressMatch.groupValues[1].toFloatOrNull() ?: 0f
                        collector.emit(DownloadState.Downloading(pct, "", ""))
                    }
                }

                // Called only after the stream reaches end of input, so the exit code belongs to a
                // finished process.
                val exitCode = process.waitFor()

                val fileExists = outputFile.exists()
                val fileSize = if (fileExists) outputFile.length() else -1L
                DebugLog.logProcessOutput("curl", "exit=$exitCode fileExists=$fileExists fileSize=$fileSize — full output:", allLines)

                // Success needs exit 0, an existing file and more than 10,000 bytes. A 2,000-byte
                // body saved with exit 0 still counts as a failure.
                if (exitCode == 0 && fileExists && fileSize > 10_000L) {
                    // If moveToFinalDestination returns null, Completed reports outputDir while
                    // the result's filePath stays null.
                    val finalPath = moveToFinalDestination(outputFile.absolutePath, downloadDir, outputDir)
                    cleanupHiddenTempDir(downloadDir)
                    collector.emit(DownloadState.Completed(finalPath ?: outputDir))
                    return DownloadResult(success = true, filePath = finalPath, errorMessage = null)
                } else {
                    // Removes any partial or too-small file before the directory is cleaned up.
                    outputFile.delete()
                    cleanupHiddenTempDir(downloadDir)

                    // Extract meaningful error from curl output:
                    // prefer curl error messages (containing "curl: (N)"), then TLS handshake lines,
                    // then HTTP status code line from --write-out
                    val curlErrorLine = allLines
                        .lastOrNull { Regex("""curl:\s*\(\d+\)""").containsMatchIn(it) }
                        ?: allLines.lastOrNull { it.startsWith("* ") && (it.contains("SSL") || it.contains("error") || it.contains("refused") || it.contains("reset")) }
                    val httpStatusLine = allLines.firstOrNull { it.contains("HTTP_CODE=") }
                    // Prefers the curl error line, then the summary line, joined with " | " and
                    // cut to 300 characters. If neither exists, the message carries only the exit
                    // code.
                    val errorSnippet = listOfNotNull(curlErrorLine, httpStatusLine).joinToString(" | ").take(300)
                    val errorMsg = if (errorSnippet.isNotBlank())
                        "curl 다운로드 실패 (exit: $exitCode) — $errorSnippet"
                    else
                        "curl 다운로드 실패 (exit: $exitCode)"
                    captureError(errorMsg, url)
                    // errorDetails becomes null when curl printed nothing, and the error code is
                    // derived from the full output text.
                    return DownloadResult(success = false, filePath = null, errorMessage = errorMsg, errorDetails = allLines.joinToString("\n").ifBlank { null }, errorCode = classifyDownloadFailure(allLines.joinToString("\n")))
                }
            }
        } catch (e: CancellationException) {
            // Cleans up, then rethrows so that coroutine cancellation propagates instead of
            // becoming a failed result.
            cleanupHiddenTempDir(downloadDir)
            throw e
        } catch (e: Exception) {
            // Any other exception, such as a failure to start curl, becomes a failed result that
            // carries the stack trace.
            captureError("curl download exception", url, e)
            DebugLog.log("curl", "exception: ${e.javaClass.simpleName}: ${e.message}")
            cleanupHiddenTempDir(downloadDir)
            return DownloadResult(
                success = false,
                filePath = null,
                errorMessage = "curl 실행 실패: ${e.message}",
                errorDetails = e.stackTraceToString(),
                errorCode = DownloadErrorCode.DOWNLOAD_FAILED
            )
        } finally {
            // Runs on every exit path.
            currentProcess = null
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links. Path.startsWith compares whole name
     * elements, so "/t/ab" is not inside "/t/a", and the directory itself is excluded.
     */
    private fun isInsideDirectory(file: File, baseDir: File): Boolean {
        val basePath = baseDir.canonicalFile.toPath()
        val filePath = file.canonicalFile.toPath()
        return filePath != basePath && filePath.startsWith(basePath)
    }

}
