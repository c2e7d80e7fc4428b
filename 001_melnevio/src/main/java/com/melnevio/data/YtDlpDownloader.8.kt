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

// This file shows an excerpt of YtDlpDownloader: the curl fallback download that runs
// the process, streams its output, reports progress and returns a result or a classified failure.
// Members used here but declared elsewhere in the class:
//   private fun createHiddenTempDir(outputDir: String): File
//   private fun cleanupHiddenTempDir(downloadDir: File)
//   private fun moveToFinalDestination(sourcePath: String, downloadDir: File, outputDir: String, keepSource: Boolean = false, overwrite: Boolean = false): String?
//   private class DownloadResult(success: Boolean, filePath: String?, message: String?, rawOutput: String? = null, cancelled: Boolean = false, code: DownloadErrorCode? = null)
//   companion object
//       fun log(message: String)
//       fun captureError(message: String, url: String?, error: Throwable? = null)
class YtDlpDownloader : Downloader {
    /**
     * Volatile so a thread other than the downloading one sees the running curl process as soon as
     * it is stored, and sees it cleared once the download ends.
     */
    @Volatile
    private var currentProcess: Process? = null

    /**
     * Checked right after curl starts, so a cancel that arrives before the process was stored
     * still kills it.
     */
    @Volatile
    private var cancelRequested = false

    /**
     * Runs curl as a child process into a hidden temp dir, streams its merged output into progress
     * states, then moves the file out or returns a classified failure; coroutine cancellation is
     * rethrown rather than returned as a result.
     */
    private suspend fun downloadWithCurl(
        options: DownloadOptions,
        collector: FlowCollector<DownloadState>
    ): DownloadResult {
        val url = options.url
        val outputDir = options.outputDir
        val fileName = options.fileName ?: url.substringAfterLast("/").substringBefore("?").ifBlank { "video.mp4" }

        val downloadDir = createHiddenTempDir(outputDir)
        val outputFile = File(downloadDir, fileName)

        // curl -L (follow redirects) -v (verbose)
        // + write-out prints the final HTTP code, size, time and effective URL
        val cmd = mutableListOf(
            "curl", "-L", "-v",
            "-o", outputFile.absolutePath,
            "--write-out", "HTTP_CODE=%{http_code} SIZE=%{size_download} TIME=%{time_total} RESOLVED=%{remote_ip}:%{remote_port} EFF_URL=%{url_effective}\n"
        )
        // Browser User-Agent instead of curl's default one
        val defaultUA = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36"
        // The Referer header is only added when the option is non-blank, so an empty value sends
        // no Referer at all.
        cmd.addAll(listOf("-H", "User-Agent: $defaultUA"))
        if (!options.referer.isNullOrBlank()) {
            cmd.addAll(listOf("-H", "Referer: ${options.referer}"))
        }
        cmd.add(url)

        DebugLog.log("curl", "command: ${cmd.joinToString(" ")}")
        YtDlpDownloader.log("[DEBUG] curl fallback: ${cmd.joinToString(" ")}")

        return try {
            // Stderr is merged into stdout, so one reader sees curl's verbose trace, its progress
            // meter and the write-out line in a single ordered stream.
            val process = ProcessBuilder(cmd)
                .redirectErrorStream(true)
                .start()
            currentProcess = process

            if (cancelRequested) {
                process.destroyForcibly()
            }

            // Emits 0 before any output arrives, so the collector sees downloading begin even if
            // curl prints no percentage.
            collector.emit(DownloadState.Downloading(0f, "", ""))
            val reader = BufferedReader(InputStreamReader(process.inputStream, Charsets.UTF_8), 8192)
            val allLines = mutableListOf<String>()
            while (true) {
                // readLine also splits on a bare carriage return, so each redraw of curl's
                // progress meter arrives as its own line. The loop ends only when curl closes its
                // output.
                val line = reader.readLine() ?: break
                allLines += line
                // curl progress lines contain a percentage
                val pctMatch = Regex("""(\d+\.?\d*)%""").find(line)
                if (pctMatch != null) {
                    // The number is passed on as a percentage, not a fraction: "45.3%" emits
                    // 45.3f.
                    val pct = pctMatch.groupValues[1].toFloatOrNull() ?: 0f
                    collector.emit(DownloadState.Downloading(pct, "", ""))
                }
            }
            val exitCode = process.waitFor()

            val fileExists = outputFile.exists()
            val fileSize = if (fileExists) outputFile.length() else -1L

            // Log the full combined output for diagnosis
            DebugLog.logProcessOutput(
                "curl",
                "exit=$exitCode fileExists=$fileExists fileSize=$fileSize — full output:",
                allLines
            )

            // Success needs a zero exit, an existing file and more than 10,000 bytes, so a
            // zero-exit download of 8,000 bytes takes the failure branch and is deleted.
            if (exitCode == 0 && fileExists && fileSize > 10_000L) {
                val finalPath = moveToFinalDestination(outputFile.absolutePath, downloadDir, outputDir)
                cleanupHiddenTempDir(downloadDir)
                // If the move returns null, Completed reports the output directory while the
                // result's path stays null.
                collector.emit(DownloadState.Completed(filePath = finalPath ?: outputDir))
                DownloadResult(success = true, filePath = finalPath, message = null)
            } else {
                // Clean up bad file
                outputFile.delete()
                cleanupHiddenTempDir(downloadDir)
                // Include the curl diagnostic line and the HTTP code line in the failure message
                val curlErrorLine = allLines.lastOrNull { it.contains(Regex("""curl:\s*\(\d+\)""")) }
                    ?: allLines.lastOrNull { it.startsWith("* ") && (it.contains("SSL") || it.contains("error") || it.contains("refused") || it.contains("reset")) }
                val httpCodeLine = allLines.firstOrNull { it.contains("HTTP_CODE=") }
                // Both parts are joined as "diag | HTTP_CODE=..." and cut to 300 characters. If
                // neither is found, the message carries only the exit code.
                val snippet = listOfNotNull(curlErrorLine, httpCodeLine).joinToString(" | ").take(300)
                val msg = if (snippet.isNotBlank()) "curl 다운로드 실패 (exit: $exitCode) — $snippet" else "curl 다운로드 실패 (exit: $exitCode)"
                captureError(msg, url)
                val fullOutput = allLines.joinToString("\n")
                val rawOutput = fullOutput.ifBlank { null }
                // The failure code is classified from the whole output, not just the snippet.
                DownloadResult(success = false, filePath = null, message = msg, rawOutput = rawOutput, code = classifyDownloadFailure(fullOutput))
            }
        } catch (e: CancellationException) {
            // Rethrow cancellation after cleanup
            cleanupHiddenTempDir(downloadDir)
            // Rethrown after cleanup so the coroutine is cancelled instead of returning a result.
            throw e
        } catch (e: Exception) {
            captureError("curl download exception", url, e)
            DebugLog.log("curl", "exception: ${e.javaClass.simpleName}: ${e.message}")
            cleanupHiddenTempDir(downloadDir)
            // Catches failures such as curl being absent when the process starts, and returns them
            // with the stack trace as raw output.
            DownloadResult(success = false, filePath = null, message = "curl 실행 실패: ${e.message}", rawOutput = e.stackTraceToString(), code = DownloadErrorCode.DOWNLOAD_FAILED)
        } finally {
            // Cleared on every exit path, so a stored process always belongs to a download still
            // in progress.
            currentProcess = null
        }
    }

}
