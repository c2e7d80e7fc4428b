/*
 * Builds the PowerShell text the update helper runs after the app quits. It polls the given pid
 * every 500 ms for up to three minutes and exits with code 1 if the process is still alive, so the
 * msi is never installed over running files. It then force-stops processes under the install
 * directory if one is known, runs msiexec elevated and waits, and starts the exe if one was given;
 * psQuote escapes every embedded path.
 */
package com.melnevio.version

import java.io.File

/** Quotes a PowerShell single-quoted literal (doubles embedded quotes). */
fun psQuote(value: String): String = "'${value.replace("'", "''")}'"

/**
 * The PowerShell helper that runs after the app quits: wait for it to exit, install the .msi over
 * it, then relaunch.
 */
fun buildWindowsUpdateScript(pid: Long, msi: File, installDir: File?, exe: File?): String {
    // Exactly one trailing backslash is kept, so "C:\App" matches "C:\App\x.exe" but not
    // "C:\AppData\y.exe"; a process whose Path throws is skipped.
    val stopLeftovers = if (installDir == null) "" else """
        |# 설치 폴더에서 돌고 있는 잔여 프로세스(streamlink·python·ffmpeg·yt-dlp)를 정리한다.
        |# 앱을 끝내도 자식은 고아로 살아남아 파일을 계속 물고 있다(맥·윈도우 양쪽 실측).
        |Get-Process | Where-Object {
        |  ${'$'}p = ${'$'}null
        |  try { ${'$'}p = ${'$'}_.Path } catch { }
        |  ${'$'}p -and ${'$'}p.StartsWith(${psQuote(installDir.path.trimEnd('\\') + "\\")}, 'OrdinalIgnoreCase')
        |} | Stop-Process -Force -ErrorAction SilentlyContinue
        |Start-Sleep -Seconds 2
        """.trimMargin()
    // Empty when exe is null, so the script ends without relaunching.
    val relaunch = if (exe == null) "" else "Start-Process ${psQuote(exe.path)}"
    return """
        |# SVD 업데이트 — 앱이 끝나기를 기다렸다가 설치하고 다시 실행한다.
        |# 앱이 켜진 채로 설치하면 MSI가 잠긴 파일을 "재부팅 때 삭제"로 예약해 다음 부팅에 앱이 깨진다.
        |${'$'}ErrorActionPreference = 'SilentlyContinue'
        |${'$'}deadline = (Get-Date).AddMinutes(3)
        |while ((Get-Process -Id $pid -ErrorAction SilentlyContinue) -and (Get-Date) -lt ${'$'}deadline) {
        |  Start-Sleep -Milliseconds 500
        |}
        |if (Get-Process -Id $pid -ErrorAction SilentlyContinue) {
        |  # 3분이 지나도 안 꺼졌다 — 실행 중인 앱 위에 설치하지 않는다(그게 바로 그 사고다)
        |  exit 1
        |}
        |$stopLeftovers
        |# per-machine(ALLUSERS=1) 설치라 승격이 필요하다. -Verb RunAs 로 UAC 창을 띄운다 —
        |# 승격 없이 msiexec 를 부르면 예외도 없이 아무 일이 안 일어난다(2026-09-24 실기).
        |# Start-Process joins -ArgumentList with spaces, so the path is double-quoted to stay one argument.
        |try { Start-Process msiexec -ArgumentList '/i', ${psQuote("\"${msi.path}\"")} -Verb RunAs -Wait } catch { }
        |$relaunch
        |""".trimMargin()
}
