/*
 * Three-way live verdict: confirmed live, not live, or undecided until probed.
 */
package com.melnevio.data

enum class LiveResolution { CONFIRMED_LIVE, NEEDS_PROBE, NOT_LIVE }
