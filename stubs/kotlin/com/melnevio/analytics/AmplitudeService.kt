// STAND-IN: the outside product-analytics service is not rebuilt. This object only writes each
// call to the program's debug log (DebugLog) and sends nothing anywhere.
package com.melnevio.analytics

import com.melnevio.data.DebugLog

object AmplitudeService {
    fun track(event: String, props: Map<String, Any?> = emptyMap()) {
        DebugLog.log("Analytics", "event $event $props")
    }

    fun setUserId(userId: String?) {
        DebugLog.log("Analytics", "user id ${userId ?: "(none)"}")
    }

    fun setUserProperties(props: Map<String, Any?>) {
        DebugLog.log("Analytics", "user properties $props")
    }
}
