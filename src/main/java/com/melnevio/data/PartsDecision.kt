package com.melnevio.data

/**
 * Parts-vs-files decision for a completed download: whether to use parts,
 * and the reason for that choice.
 */
data class PartsDecision(val useParts: Boolean, val reason: String)
