/*
 * Holds one enum with two sort keys, ADDED and NAME.
 */
package com.melnevio.domain

enum class WatchSort { ADDED, NAME }
