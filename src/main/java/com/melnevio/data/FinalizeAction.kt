package com.melnevio.data

/**
 * What to do with a download's output file when it is finalized.
 */
enum class FinalizeAction {
    /** Keep the file. */
    SAVE,
    /** Delete the file. */
    DELETE
}
