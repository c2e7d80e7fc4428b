package com.melnevio.diagnostics

/** Причина неуспеха отправки отчёта. */
enum class ReportFailure { NO_LICENSE, RATE_LIMITED, NOTE_TOO_LONG, SERVER_UNAVAILABLE, NETWORK, FAILED }
