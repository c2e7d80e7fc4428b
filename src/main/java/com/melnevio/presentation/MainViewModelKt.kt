package com.melnevio.presentation

import com.melnevio.domain.DownloadItem

// Only non-live downloads have their job cancelled immediately.
fun requiresImmediateJobCancel(isLive: Boolean): Boolean {
    // Live downloads are left running here, not cancelled at once.
    return !isLive
}

// A retry skips the trial gate for Pro users or when the item was already
// recorded under the trial.
fun shouldSkipTrialGateForRetry(isPro: Boolean, item: DownloadItem): Boolean {
    // Either condition alone skips the gate, so a trial already recorded is not charged twice.
    return isPro || item.trialRecorded
}
