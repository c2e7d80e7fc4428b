/*
 * Models the closed set of schedule actions as data classes keyed by scheduleId, so a when over
 * ScheduleAction can cover every case.
 */
package com.melnevio.data

sealed class ScheduleAction {
    data class Fire(val scheduleId: String) : ScheduleAction()
    /**
     * Only this and Stop also carry a downloadId.
     */
    data class RetryItem(val scheduleId: String, val downloadId: String) : ScheduleAction()
    data class Stop(val scheduleId: String, val downloadId: String) : ScheduleAction()
    data class MarkMissed(val scheduleId: String) : ScheduleAction()
    data class MarkCompleted(val scheduleId: String) : ScheduleAction()
    data class MarkCanceled(val scheduleId: String) : ScheduleAction()
    data class MarkFailed(val scheduleId: String, val reason: String) : ScheduleAction()
}
