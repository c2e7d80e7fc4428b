package com.melnevio.data

/**
 * State of a linked download.
 * État observé du téléchargement lié à une chaîne.
 */
enum class LinkedState { NONE, ACTIVE, RECORDING, ERROR, COMPLETED, GONE }
