package com.melnevio.data

/** Reasons a watch-add attempt can be rejected. */
enum class WatchValidationError { NOT_PRO, EMPTY_URL, INVALID_URL, INVALID_INTERVAL, INVALID_RETRIES, DUPLICATE }
