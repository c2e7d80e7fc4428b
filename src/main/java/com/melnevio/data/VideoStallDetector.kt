package com.melnevio.data

/**
 * 영상 PES 를 본 뒤 audio PES 만 흐르는 stall 감지 판정 로직.
 *
 * - `sawVideo` 이후에만 판정한다.
 * - 체크 구간에 video PES 가 하나라도 있으면 streak 을 초기화한다.
 * - audio PES 가 minAudioPes 이상인 audio-only 구간이 연속 checksToStall 번 이상이면 stall 이다.
 */
class VideoStallDetector(
    private val checksToStall: Int = 3,
    private val minAudioPes: Int = 3,
) {
    var sawVideo = false
        private set
    var audioOnlyStreak = 0
        private set

    /** 체크 구간 하나를 먹인다. stall 로 판정되면 true. */
    fun observe(scan: TsScan): Boolean {
        // Any video in the window clears the streak, so the checksToStall audio-only windows must
        // be consecutive.
        if (scan.videoPes > 0) {
            sawVideo = true
            audioOnlyStreak = 0
            return false
        }
        // Windows with too little audio leave the streak unchanged rather than resetting it.
        if (sawVideo && scan.audioPes >= minAudioPes) {
            audioOnlyStreak++
            return audioOnlyStreak >= checksToStall
        }
        return false
    }
}
