package com.melnevio.version

import java.io.File
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * macOS 앱 내 자동 업데이트(설치된 .app 자기 교체).
 *
 * 흐름: DMG 를 마운트 → 새 .app 을 디스크 상의 현재 번들과 교차 검증 → 앱 종료를 기다려
 * 교체 후 재실행하는 부트스트랩 스크립트를 기동 → 호출 측이 앱을 종료한다.
 *
 * 권한 없음 / codesign 검증 실패 / 앱 번들에서 실행 중이 아닌 경우엔 교체를 시도하지 않고
 * [Result.Unavailable] 을 돌려준다.
 */
object MacSelfUpdater {

    sealed interface Result {
        /** 스크립트가 떠 있음 — 호출 측은 앱을 종료해야 한다. */
        data object ReadyToRestart : Result
        /** 자동 설치 불가. */
        data class Unavailable(val reason: String) : Result
    }

    /** 현재 실행 중인 .app 번들. 못 찾으면 null. */
    fun currentBundle(): File? {
        // The jpackage launcher path is preferred. If it is unset, the running process command is
        // used, which may not lie inside a .app.
        val path = System.getProperty("jpackage.app-path")
            ?: ProcessHandle.current().info().command().orElse(null)
        return findAppBundle(path)
    }

    fun prepare(
        dmg: File,
        current: File? = currentBundle(),
        waitForPid: Long = ProcessHandle.current().pid()
    ): Result {
        if (!System.getProperty("os.name").lowercase().contains("mac")) {
            return Result.Unavailable("not macOS")
        }
        if (current == null) return Result.Unavailable("not running from an app bundle")
        // Both the bundle and its parent must be writable, because the script renames the bundle
        // inside that parent.
        if (!current.canWrite() || current.parentFile?.canWrite() != true) {
            return Result.Unavailable("no write permission: ${current.parent}")
        }

        val workDir = Files.createTempDirectory("svd-update").toFile()
        val mount = File(workDir, "mnt").apply { mkdirs() }

        // 마운트 — 실패 시 중단
        val attach = run(
            "hdiutil", "attach", "-nobrowse", "-readonly", "-noautoopen",
            "-mountpoint", mount.absolutePath, dmg.absolutePath
        )
        // Nothing is mounted yet, so cleanup only deletes workDir. Later failures must go through
        // abort to detach as well.
        if (attach.first != 0) {
            workDir.deleteRecursively()
            return Result.Unavailable("hdiutil attach failed: ${attach.second.take(300)}")
        }

        fun abort(reason: String): Result {
            run("hdiutil", "detach", mount.absolutePath, "-force")
            workDir.deleteRecursively()
            return Result.Unavailable(reason)
        }

        // Only the first top-level .app in the image is considered, and listFiles order is
        // unspecified.
        val newApp = mount.listFiles()?.firstOrNull { it.name.endsWith(".app") }
            ?: return abort("no app in dmg")

        // 같은 앱인지 먼저 검증한다 — 번들 식별자(Identifier)가 정확히 일치해야 하고,
        // TeamIdentifier 도 일치해야 한다. 같은 팀 서명의 다른 앱(형제 .app / 악성 DMG)이
        // 설치본을 치환하는 것을 막는다.
        val curInfo = run("codesign", "-dv", current.absolutePath).second
        // The codesign -dv details go to stderr, and run merges stderr into the captured output.
        val newInfo = run("codesign", "-dv", newApp.absolutePath).second
        val currentTeam = parseTeamIdentifier(curInfo)
        val newTeam = parseTeamIdentifier(newInfo)
        // The identifier is checked before the team, so a same-team sibling app is rejected even
        // when validly signed.
        if (!isSameApp(parseBundleIdentifier(curInfo), parseBundleIdentifier(newInfo))) {
            return abort("different app in dmg")
        }
        // The exit code alone decides validity: 0 is valid, and timeout or launch failure (-1) is
        // invalid.
        val newValid = run("codesign", "--verify", "--deep", "--strict", newApp.absolutePath)
            .let { it.first == 0 }
        if (!isTrustedUpdate(currentTeam, newTeam, newValid)) {
            return abort("signature mismatch: current=$currentTeam new=$newTeam valid=$newValid")
        }

        // 부트스트랩 스크립트 기동 (교체는 앱이 종료된 뒤 수행)
        val script = File(workDir, "update.sh").apply {
            // The waited pid defaults to this process, so the swap only begins after the caller
            // exits the app.
            writeText(buildUpdateScript(waitForPid, newApp, current, mount, workDir))
        }
        return try {
            // Output is discarded so the detached script never blocks on a full pipe after the app
            // exits.
            ProcessBuilder("/bin/sh", script.absolutePath)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
            Result.ReadyToRestart
        } catch (e: Exception) {
            abort("failed to start updater: ${e.message}")
        }
    }

    private fun run(vararg cmd: String): Pair<Int, String> = try {
        val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        // The output is read concurrently so a chatty process cannot fill the pipe and stall
        // waitFor.
        val out = CompletableFuture.supplyAsync {
            p.inputStream.reader().readText()
        }
        // Exit code -1 marks timeout and exceptions, distinct from any real exit status callers
        // compare against 0.
        if (!p.waitFor(60, TimeUnit.SECONDS)) {
            p.destroyForcibly()
            -1 to "timeout"
        } else {
            p.exitValue() to out.get(5, TimeUnit.SECONDS)
        }
    } catch (e: Exception) {
        -1 to (e.message ?: "")
    }
}
