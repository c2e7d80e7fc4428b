package com.melnevio.data

/**
 * Private, so only this file can use these retry outcomes.
 */
private enum class RetryDecision { RETRY_NOW, WAITING, EXHAUSTED }
