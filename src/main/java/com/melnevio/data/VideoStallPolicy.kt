package com.melnevio.data

/**
 * 같은 파트(key)에서 windowMs 안에 허용하는 stop 횟수에 상한을 둔다.
 * 파트가 healthySeconds 이상의 영상으로 끝나면 그 파트의 stop 기록을 지운다.
 */
class VideoStallPolicy(
    /** 파트당 창 안에 허용할 최대 stop 횟수 */
    private val maxStops: Int = 2,
    private val windowMs: Long = 15 * 60_000,
    /** 파트가 이 길이(초) 이상의 영상으로 끝나면 stop 기록을 지운다 */
    private val healthySeconds: Double = 300.0,
) {
    private val stops = HashMap<String, MutableList<Long>>()

    /** 그 파트에서 지금 stop 을 허가할지 판정한다. */
    @Synchronized
    fun allowStop(key: String, nowMs: Long): Boolean {
        // Only stops younger than windowMs count; the stored list is not pruned here, only in
        // recordStop.
        val recent = stops[key]?.filter { nowMs - it < windowMs }.orEmpty()
        return recent.size < maxStops
    }

    /** stop 을 기록한다(창 밖의 오래된 기록은 정리) */
    @Synchronized
    fun recordStop(key: String, nowMs: Long) {
        val list = stops.getOrPut(key) { mutableListOf() }
        // Entries aged exactly windowMs are dropped here, matching the strict less-than used in
        // allowStop.
        list.removeAll { nowMs - it >= windowMs }
        list.add(nowMs)
    }

    /** 파트 종료 시 영상 길이가 충분하면 지금까지의 stop 기록을 버린다 */
    @Synchronized
    fun recordPartEnded(key: String, videoSeconds: Double?) {
        // A null length counts as 0 seconds, so an unknown length never clears the history.
        if ((videoSeconds ?: 0.0) >= healthySeconds) {
            stops.remove(key)
        }
    }

    companion object {
        /** 공유 인스턴스 */
        val shared = VideoStallPolicy()
    }
}
