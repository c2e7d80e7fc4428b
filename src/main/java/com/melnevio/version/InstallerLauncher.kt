package com.melnevio.version

import com.melnevio.data.DebugLog
import java.awt.Desktop
import java.io.File

/**
 * 다운로드한 설치 파일을 실행한다.
 *
 * Windows .msi 는 UAC 권한상승 PowerShell 로 `msiexec /i` 를 호출한다.
 * .exe/.dmg 등 그 외는 Desktop.open 으로 연다.
 */
object InstallerLauncher {

    /**
     * msi 를 관리자 권한으로 실행하는 커맨드. Windows 가 아니거나 msi 가 아니면 null.
     */
    fun command(file: File, os: String = System.getProperty("os.name") ?: ""): List<String>? {
        // An empty or missing os.name fails this check, so non-Windows and unknown systems fall
        // through to Desktop.open.
        if (!os.lowercase().contains("windows")) return null
        // The suffix check ignores case, so "Setup.MSI" also takes the elevated msiexec path.
        if (!file.name.endsWith(".msi", ignoreCase = true)) return null
        // Start-Process -Verb RunAs 가 UAC 프롬프트를 띄워 msiexec 를 권한상승해 실행하고,
        // 이 PowerShell 자신은 즉시 종료한다 (설치는 백그라운드에서 msiexec 가 수행).
        return listOf(
            "powershell", "-NoProfile", "-Command",
            "Start-Process msiexec -ArgumentList '/i', ${psQuote(file.absolutePath)} -Verb RunAs"
        )
    }

    /** 설치 파일을 실행한다. 성공 여부를 반환한다. */
    fun launch(file: File): Boolean {
        command(file)?.let { cmd ->
            try {
                // start() only launches PowerShell and does not wait, so true means the UAC prompt
                // was requested, not that the install succeeded.
                ProcessBuilder(cmd).start()
                DebugLog.log("update", "installer launched (elevated): ${cmd.joinToString(" ")}")
                return true
            } catch (e: Exception) {
                // Returning nothing here lets control fall through to Desktop.open, so a failed
                // elevated start still gets a second attempt.
                DebugLog.log("update", "msiexec failed: ${e.javaClass.simpleName}: ${e.message}")
                // 권한상승 실행에 실패하면 아래 Desktop.open 으로 폴백.
            }
        }
        return try {
            // Desktop.getDesktop() throws in headless or unsupported environments, and the catch
            // below turns that into false.
            Desktop.getDesktop().open(file)
            DebugLog.log("update", "Desktop.open called: ${file.absolutePath}")
            true
        } catch (e: Exception) {
            DebugLog.log("update", "Desktop.open failed: ${e.javaClass.simpleName}: ${e.message}")
            false
        }
    }
}
