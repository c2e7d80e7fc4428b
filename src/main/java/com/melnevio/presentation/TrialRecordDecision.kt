package com.melnevio.presentation

// Результат записи активации триала.
sealed interface TrialRecordDecision {
    /** Запись принята. */
    object Recorded : TrialRecordDecision
    /** Триал истёк. */
    object BlockedExpired : TrialRecordDecision
    /** Дневной лимит исчерпан. */
    object BlockedDailyLimit : TrialRecordDecision
    /** Сетевая/прочая ошибка; `error` может отсутствовать. */
    data class NetworkFail(val error: String?) : TrialRecordDecision
}
