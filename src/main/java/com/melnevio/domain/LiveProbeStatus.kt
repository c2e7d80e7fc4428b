package com.melnevio.domain

/**
 * Coarse classification of "is the streamer broadcasting right now?".
 */
enum class LiveProbeStatus {
    /** Stream is broadcasting right now. */
    LIVE,
    /** Streamer is private. */
    NOT_PUBLIC,
    /** Stream is offline (no playlist / no broadcast). */
    OFFLINE,
    /** No info yet. */
    UNKNOWN,
}
