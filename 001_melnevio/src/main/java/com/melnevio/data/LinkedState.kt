package com.melnevio.data

/**
 * State of a linked download.
 */
internal enum class LinkedState { NONE, ACTIVE, RECORDING, ERROR, COMPLETED, GONE }
