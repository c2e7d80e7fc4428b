package com.melnevio.data

/**
 * Reasons a watch-add attempt can be rejected.
 * Erreur de validation d'ajout d'un live-bot.
 */
enum class WatchValidationError { NOT_PRO, EMPTY_URL, INVALID_URL, INVALID_INTERVAL, INVALID_RETRIES, DUPLICATE }
