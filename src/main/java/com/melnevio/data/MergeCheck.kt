package com.melnevio.data

/** Verdict of the check run on the parts before a concat merge. */
sealed interface MergeCheck {
    data object Ok : MergeCheck
    data object TooFew : MergeCheck
    /**
     * index points at the offending part in the checked list.
     */
    data class Unreadable(val index: Int) : MergeCheck
    data class Mismatch(val index: Int) : MergeCheck
}
