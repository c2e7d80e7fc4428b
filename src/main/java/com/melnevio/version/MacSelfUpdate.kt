package com.melnevio.version

import java.io.File

/**
 * macOS 자동 업데이트의 판정·스크립트 생성을 담당하는 순수 함수 모음.
 *
 * 설치된 .app 을 자기 자신이 교체하므로, 교체 대상이 "진짜 같은 앱"인지 엄격히
 * 검증해야 한다. 이 모듈은 I/O 없이 문자열/객체만 다룬다.
 */

/**
 * jpackage Mac .app 의 런처 경로에서 .app 번들 디렉토리를 찾는다.
 * `.../App.app/Contents/MacOS/SVD` → `.../App.app`. 못 찾으면 null.
 */
fun findAppBundle(executablePath: String?): File? {
    var dir = executablePath?.let(::File) ?: return null
    while (true) {
        // The check runs on the path itself first, so a path that is already "X.app" returns
        // unchanged.
        if (dir.name.endsWith(".app")) return dir
        // When the walk reaches the filesystem root, parentFile is null, and a path with no .app
        // component yields null.
        dir = dir.parentFile ?: return null
    }
}

/**
 * `codesign -dv` 출력(stderr)에서 TeamIdentifier 를 뽑는다.
 * 미서명이면 "TeamIdentifier=not set" → null.
 */
fun parseTeamIdentifier(codesignOutput: String): String? {
    val m = Regex("TeamIdentifier=(\\S+)").find(codesignOutput) ?: return null
    val value = m.groupValues[1]
    // In the unsigned output "TeamIdentifier=not set", \S+ captures only "not", so that word alone
    // means unsigned.
    return if (value == "not") null else value
}

/**
 * `codesign -dv` 출력(stderr)에서 번들 식별자(Identifier)를 뽑는다. TeamIdentifier 같은
 * 다른 키가 아니라 줄 맨 앞의 첫 `Identifier=...` 만 매칭한다.
 */
fun parseBundleIdentifier(codesignOutput: String): String? =
    Regex("(?m)^Identifier=(\\S+)").find(codesignOutput)?.groupValues?.get(1)

/**
 * 교체 대상이 "현재 실행 중인 바로 그 앱"인지 판정한다.
 *
 * TeamIdentifier 만으로는 부족하다 — 같은 팀이 서명한 (다른 형제) .app 이 악성 DMG 로
 * 들어오면 TeamIdentifier 검사를 통과해 우리 설치본을 치환할 수 있다. 현재 번들에서
 * 읽어낸 식별자와 새 번들의 식별자가 정확히 일치해야만 같은 앱으로 인정한다.
 *
 * @param currentBundleId 현재(기존) 번들의 Identifier. 알 수 없으면 null → 거부.
 * @param newBundleId     새 다운로드 번들의 Identifier. 없으면 null → 거부.
 */
fun isSameApp(currentBundleId: String?, newBundleId: String?): Boolean =
    currentBundleId != null && newBundleId == currentBundleId

/**
 * 새 번들을 교체해도 안전한지 판정한다.
 * - 현재(기존)가 서명 앱이면, 새 TeamIdentifier 가 같아야 하며 서명이 검증되어야 한다.
 * - 현재(기존)가 미서명(개발 빌드)이면, 새 번들도 미서명이어야 한다(다운그레이드 방지 안 함).
 */
fun isTrustedUpdate(
    currentTeamId: String?,
    newTeamId: String?,
    newSignatureValid: Boolean
): Boolean = when {
    // With an unsigned current build, a signed new bundle is rejected and newSignatureValid is
    // ignored.
    currentTeamId == null -> newTeamId == null
    else -> newSignatureValid && newTeamId == currentTeamId
}

/** 셸에서 안전하게 인용한다 (작은따옴표 → '\'' ). */
fun shellQuote(value: String): String =
    "'" + value.replace("'", "'\\''") + "'"

/**
 * 앱 종료를 기다린 뒤 새 번들로 교체 후 다시 실행하는 업데이터 스크립트를 만든다.
 *
 * 교체 대상과 같은 디렉토리의 스테이징 위치로 ditto 한 뒤 mv 로 교체하고,
 * 실패 시 빈 번들이 남지 않도록 백업을 복원한다.
 */
fun buildUpdateScript(
    pid: Long,
    newApp: File,
    targetApp: File,
    mountPoint: File,
    workDir: File
): String {
    val target = shellQuote(targetApp.absolutePath)
    // The !! fails for a root path with no parent. Staging beside the target keeps mv a
    // same-volume rename.
    val parentDir = targetApp.parentFile!!.absolutePath   // 교체 대상과 같은 볼륨
    // The leading dot keeps staging and backup names hidden, and they are derived from the target
    // name so they never collide with it.
    val staged = shellQuote("$parentDir/.${targetApp.name}.update")
    val backup = shellQuote("$parentDir/.${targetApp.name}.old")
    val mount = shellQuote(mountPoint.absolutePath)
    val work = shellQuote(workDir.absolutePath)
    val src = shellQuote(newApp.absolutePath)
    // ${'$'} escapes keep $i and $STAGED as shell variables. 360 polls × 0.5 s gives the 3-minute
    // limit.
    return """
        |#!/bin/sh
        |# SVD 자동 업데이트 — 앱 종료를 기다렸다가 새 버전으로 교체하고 다시 실행한다
        |STAGED=$staged
        |BACKUP=$backup
        |i=0
        |while kill -0 $pid 2>/dev/null; do
        |  i=$((i+1))
        |  if [ ${'$'}i -gt 360 ]; then
        |    # 3분이 지나도 앱이 안 꺼졌다 — 실행 중인 앱은 건드리지 않는다
        |    hdiutil detach $mount -force >/dev/null 2>&1
        |    rm -rf $work
        |    exit 1
        |  fi
        |  sleep 0.5
        |done
        |rollback() {
        |  rm -rf "${'$'}STAGED"
        |  if [ -d "${'$'}BACKUP" ] && [ ! -d $target ]; then mv "${'$'}BACKUP" $target; fi
        |}
        |rm -rf "${'$'}STAGED" "${'$'}BACKUP"
        |if ditto $src "${'$'}STAGED" \
        |  && mv $target "${'$'}BACKUP" \
        |  && mv "${'$'}STAGED" $target; then
        |  rm -rf "${'$'}BACKUP"
        |else
        |  rollback
        |fi
        |hdiutil detach $mount -force >/dev/null 2>&1
        |open $target
        |rm -rf $work
        |""".trimMargin()
}
