package com.melnevio.data

/**
 * 워치 대상 URL 별 개별 액션. 순수 값.
 */
sealed class WatchAction {
    /**
     * Each action carries only the target watch id, nothing else.
     */
    data class Probe(val watchId: String) : WatchAction()
    data class RecordingEnded(val watchId: String) : WatchAction()
    data class Pause(val watchId: String) : WatchAction()
}
