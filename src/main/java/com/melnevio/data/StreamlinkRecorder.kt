/*
 * Builds the streamlink command line, reads streamlink's output text to spot errors that retrying
 * or muxing cannot get past, names recording files, and finds the bundled binary. The file name
 * comes from an explicit name or a site label plus a minute timestamp, then has forbidden
 * characters replaced and ".ts" added. findBinary checks each bundle directory in three layouts
 * and returns the first absolute path it finds.
 */
package com.melnevio.data

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Streamlink CLI の組み立てとプラットフォーム別バイナリ解決。
 * セグメント取得のスレッド数・再試行回数とリングバッファサイズを指定して起動する。
 */
object StreamlinkRecorder {

    /**
     * Chosen once, when the object is initialized: any os.name containing "windows", in any case,
     * selects the .exe name.
     */
    val BINARY_NAME: String =
        if (System.getProperty("os.name").lowercase().contains("windows")) "streamlink.exe"
        else "streamlink_svd"

    const val SEGMENT_THREADS = 5
    const val SEGMENT_ATTEMPTS = 3

    /**
     * "best" after the URL asks for the top quality. Threads can be overridden, but attempts stay
     * at SEGMENT_ATTEMPTS, and --force overwrites any existing file at outputPath.
     */
    fun args(masterUrl: String, outputPath: String, ffmpegPath: String, threads: Int = SEGMENT_THREADS): List<String> = listOf(
        "--ffmpeg-ffmpeg", ffmpegPath,
        "--progress", "force",
        "--stream-segment-threads", threads.toString(),
        "--stream-segment-attempts", SEGMENT_ATTEMPTS.toString(),
        "--ringbuffer-size", "32M",
        "--force",
        "-o", outputPath,
        masterUrl,
        "best",
    )

    /** ffmpeg/muxing 不成立エラーなら true（音声+動画の分割ストリームを mux できない） */
    fun isMuxingUnavailable(output: String?): Boolean {
        // Null or blank output gives false, and matching is a case-sensitive substring test.
        if (output.isNullOrBlank()) return false
        return output.contains("No valid FFmpeg binary was found") ||
            output.contains("Muxing streams is unsupported")
    }

    /** 入力が存在しない等、再試行しても無意味なエラーなら true */
    fun isFatalError(output: String?): Boolean {
        if (output.isNullOrBlank()) return false
        return output.contains("error: No plugin can handle URL") ||
            output.contains("error: Unable to open URL") ||
            output.contains("error: No playable streams found")
    }

    /**
     * 録画のファイル名: 明示名があればその拡張子を除いたもの、
     * なければサイト等の識別名 + 半角スペース + "yyyy-MM-dd HH_mm"。
     * 使えない文字を置き換えたうえで ".ts" を付ける。
     */
    fun outputFileName(pageUrl: String, explicitName: String?, nowMs: Long): String {
        // "show.mp4" gives "show" and "a.tar.gz" gives "a.tar". A name without a dot stays whole,
        // and a blank name falls back to the timestamp form.
        val base = explicitName?.takeIf { it.isNotBlank() }?.substringBeforeLast('.')
            ?: run {
                // Uses the JVM default time zone at minute resolution, so two recordings of one
                // page in the same minute get the same name.
                val stamp = SimpleDateFormat("yyyy-MM-dd HH_mm").format(Date(nowMs))
                siteLabel(pageUrl) + " " + stamp
            }
        return sanitize(base) + ".ts"
    }

    /** ページ URL からサイト識別名を作る。 */
    private fun siteLabel(pageUrl: String): String {
        // Chaturbate は URL から room slug を取る
        LiveMasterResolver.chaturbateRoomSlug(pageUrl)?.let { return it }
        // 汎用: スキーム以降の最後のパスセグメント、なければ先頭セグメント（ホスト）
        val path = pageUrl.substringAfter("://").substringBefore('?').substringBefore('#').trim('/')
        val seg = path.substringAfterLast('/').takeIf { it.isNotBlank() } ?: path.substringBefore('/')
        return seg.ifBlank { "live" }
    }

    /**
     * Characters that Windows forbids in file names become full-width lookalikes. A result that is
     * blank after trimming becomes "live".
     */
    private fun sanitize(name: String): String =
        name.replace("/", "／").replace("\\", "＼").replace(":", "：").replace("*", "＊")
            .replace("?", "？").replace("\"", "＂").replace("<", "＜").replace(">", "＞")
            .replace("|", "｜").trim().ifBlank { "live" }

    /** 同梱ディレクトリ群から実行ファイルを解決する */
    fun findBinary(bundleDirs: List<File>): String? {
        for (dir in bundleDirs) {
            // Order is dir/, then dir/streamlink_svd/, then dir/streamlink/bin/. Directories are
            // tried in list order, and the first file found wins.
            File(dir, BINARY_NAME).takeIf { it.isFile }?.let { return ensureExecutable(it) }
            File(File(dir, "streamlink_svd"), BINARY_NAME).takeIf { it.isFile }?.let { return ensureExecutable(it) }
            File(File(dir, "streamlink"), "bin/$BINARY_NAME").takeIf { it.isFile }?.let { return ensureExecutable(it) }
        }
        return null
    }

    private fun ensureExecutable(f: File): String {
        // A failed or refused setExecutable is ignored, and the path is returned anyway.
        if (!f.canExecute()) runCatching { f.setExecutable(true) }
        return f.absolutePath
    }
}
