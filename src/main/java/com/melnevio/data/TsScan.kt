package com.melnevio.data

/** TS ストリームの PES 件数と、映像・音声それぞれの最初と最後の PTS。 */
data class TsScan(
    val videoPes: Int = 0,
    val audioPes: Int = 0,
    val firstVideoPts: Long? = null,
    val lastVideoPts: Long? = null,
    val firstAudioPts: Long? = null,
    val lastAudioPts: Long? = null,
)
