package com.melnevio.data

import com.melnevio.domain.LiveProbeStatus
import com.melnevio.domain.RecordedPart
import com.melnevio.domain.WatchPauseReason
import com.melnevio.domain.WatchStatus
import com.melnevio.domain.WatchedChannel

/**
 * Limites du mode surveillance.
 */
const val WATCH_MIN_INTERVAL_MS = 60_000L          // intervalle minimum entre deux checks
/**
 * The upper bound on the interval. The lower bound is WATCH_MIN_INTERVAL_MS.
 */
const val WATCH_MAX_INTERVAL_MS = 3_600_000L       // intervalle maximum (1 h)
const val WATCH_DEFAULT_INTERVAL_MS = 120_000L     // intervalle par defaut (2 min)
/**
 * The upper bound on maxRetries accepted at validation.
 */
const val WATCH_MAX_RETRIES = 100                  // bornes des retentatives
const val WATCH_DEFAULT_RETRIES = 10

/** Délai avant le prochain probe après une session (~10 s). */
const val WATCH_RECHECK_AFTER_END_MS = 10_000L
/** Cadence du worker pendant une session active ou une reprise en attente (~5 s). */
const val WATCH_ACTIVE_TICK_MS = 5_000L
/** Marge au-dessus du plancher disque avant de reprendre les check-bots en pause LOW_DISK. */
const val WATCH_LOW_DISK_RESUME_MARGIN_BYTES = 1L shl 30

/**
 * Délai réel jusqu'au prochain tick du worker.
 *
 * Tant qu'une reprise est en attente ([resumePending]) ou qu'un check-bot est en enregistrement,
 * le délai est plafonné à [WATCH_ACTIVE_TICK_MS] ; sinon [baseDelayMs] est utilisé tel quel.
 */
fun nextWatchTickDelayMs(watches: List<WatchedChannel>, resumePending: Boolean, baseDelayMs: Long): Long =
    if (resumePending || watches.any { it.status == WatchStatus.RECORDING }) {
        // This only ever shortens the delay. A base delay shorter than 5 s is kept as it is.
        baseDelayMs.coerceAtMost(WATCH_ACTIVE_TICK_MS)
    } else {
        baseDelayMs
    }

/** Frontière entre deux URLs collées sans séparateur. */
private val URL_BOUNDARY = Regex("(?<=[^=&?])(?=https?://)", RegexOption.IGNORE_CASE)

/**
 * Valide une URL à surveiller et ses paramètres. Les URLs de média direct ou de manifeste de
 * streaming sont refusées.
 */
fun validateWatch(
    url: String,
    rescanIntervalMs: Long,
    maxRetries: Int,
    isPro: Boolean,
    existing: List<WatchedChannel>,
): WatchValidationError? {
    if (!isPro) return WatchValidationError.NOT_PRO
    if (url.isBlank()) return WatchValidationError.EMPTY_URL
    val trimmed = url.trim()
    if (!trimmed.startsWith("http://", ignoreCase = true) && !trimmed.startsWith("https://", ignoreCase = true)) {
        return WatchValidationError.INVALID_URL
    }
    // Direct media files and streaming manifests are refused. A watched URL must be a page to
    // probe, not a stream.
    val isDirectStream = isDirectMediaUrl(trimmed) || isStreamingManifestUrl(trimmed)
    if (isDirectStream) return WatchValidationError.INVALID_URL
    // The bounds are inclusive: 60 000 ms and 3 600 000 ms are both accepted.
    if (rescanIntervalMs !in WATCH_MIN_INTERVAL_MS..WATCH_MAX_INTERVAL_MS) {
        return WatchValidationError.INVALID_INTERVAL
    }
    // 0 is accepted. sessionEndThreshold then falls back to WATCH_DEFAULT_RETRIES.
    if (maxRetries !in 0..WATCH_MAX_RETRIES) return WatchValidationError.INVALID_RETRIES
    // The duplicate check is an exact match on the trimmed URL. Case and trailing slashes are not
    // normalized.
    if (existing.any { it.url == trimmed }) return WatchValidationError.DUPLICATE
    return null
}

/** Découpe un collage multi-URL en URLs non vides et dédupliquées. */
fun parseWatchUrls(text: String): List<String> =
    text.split(Regex("\\s+"))
        .flatMap { URL_BOUNDARY.split(it) }
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .distinct()

/** Planifie l'ajout en lot : les erreurs globales sont vérifiées une fois, puis chaque URL. */
fun planWatchBatch(
    urls: List<String>,
    rescanIntervalMs: Long,
    maxRetries: Int,
    isPro: Boolean,
    existing: List<WatchedChannel>,
): WatchBatchPlan {
    // Global errors are checked once, before any URL. A fatal error returns an empty plan with
    // zero counts.
    if (!isPro) return WatchBatchPlan(emptyList(), 0, 0, WatchValidationError.NOT_PRO)
    if (urls.isEmpty()) return WatchBatchPlan(emptyList(), 0, 0, WatchValidationError.EMPTY_URL)
    if (rescanIntervalMs !in WATCH_MIN_INTERVAL_MS..WATCH_MAX_INTERVAL_MS) {
        return WatchBatchPlan(emptyList(), 0, 0, WatchValidationError.INVALID_INTERVAL)
    }
    if (maxRetries !in 0..WATCH_MAX_RETRIES) return WatchBatchPlan(emptyList(), 0, 0, WatchValidationError.INVALID_RETRIES)
    var known = existing
    val valid = mutableListOf<String>()
    var duplicate = 0
    var invalid = 0
    for (url in urls) {
        // isPro is already known to be true here, so validateWatch can only return URL or
        // DUPLICATE errors at this point.
        when (validateWatch(url, rescanIntervalMs, maxRetries, isPro, known)) {
            null -> {
                valid += url.trim()
                // The accepted URL is added to a local copy of the list, so a later copy of the
                // same URL in the batch is counted as DUPLICATE and not accepted twice. id and
                // createdAtEpochMs are placeholders, because only url is compared.
                known = known + WatchedChannel(
                    id = "",
                    url = url.trim(),
                    rescanIntervalMs = rescanIntervalMs,
                    maxRetries = maxRetries,
                    createdAtEpochMs = 0L,
                )
            }
            WatchValidationError.DUPLICATE -> duplicate++
            else -> invalid++
        }
    }
    // fatalError stays null here. The counts tell apart URLs that were skipped as duplicates and
    // URLs that were rejected.
    return WatchBatchPlan(valid, duplicate, invalid)
}

/**
 * Classifie la sortie brute d'un probe de live.
 * Une ligne `True` → LIVE ; un marqueur d'en-ligne non public (privé, away, hidden, password) →
 * NOT_PUBLIC ; une ligne `False` ou un marqueur hors ligne → OFFLINE ; sinon UNKNOWN.
 */
fun classifyLiveProbeOutput(output: String, timedOut: Boolean): LiveProbeStatus {
    // On a timeout, nothing from the partial output is used.
    if (timedOut) return LiveProbeStatus.UNKNOWN
    val lines = output.lineSequence().map { it.trim() }.toList()
    // A "True" line wins over every text marker, even when the output also contains words like
    // "offline".
    if (lines.any { it.equals("True", ignoreCase = true) }) return LiveProbeStatus.LIVE
    val lower = output.lowercase()
    val notPublicMarkers = listOf("private show", "currently away", "hidden session", "password protected")
    // The markers are looked for as substrings of the whole lowercased output, so they are checked
    // before the offline words. Output that matches both is reported as NOT_PUBLIC.
    if (notPublicMarkers.any { it in lower }) return LiveProbeStatus.NOT_PUBLIC
    val offline = lines.any { it.equals("False", ignoreCase = true) } ||
        listOf("offline", "not currently live", "is not live").any { it in lower }
    return if (offline) LiveProbeStatus.OFFLINE else LiveProbeStatus.UNKNOWN
}

/**
 * Décide les actions à mener pour les chaînes surveillées. Ne probe une chaîne en veille que si son
 * délai est écoulé ; ne touche pas aux chaînes en pause ou abandonnées ; réagit à l'état du
 * téléchargement lié quand une chaîne enregistre.
 */
fun computeWatchActions(
    watches: List<WatchedChannel>,
    linkedStates: Map<String, LinkedState>,
    nowMs: Long,
): List<WatchAction> =
    watches.mapNotNull { w ->
        when (w.status) {
            WatchStatus.PAUSED, WatchStatus.GAVE_UP -> null
            WatchStatus.WATCHING -> {
                // A null next check means "as soon as possible". resumeWatch and
                // reconcileWatchesOnLoad rely on this to force a probe on the next tick.
                if (w.nextCheckAtEpochMs == null || nowMs >= w.nextCheckAtEpochMs) WatchAction.Probe(w.id) else null
            }
            // A missing entry counts as NONE, which ends the recording. RECORDING with no trace of
            // its download goes back to watching instead of staying stuck.
            WatchStatus.RECORDING -> when (linkedStates[w.id] ?: LinkedState.NONE) {
                LinkedState.COMPLETED, LinkedState.ERROR, LinkedState.NONE ->
                    WatchAction.RecordingEnded(w.id)
                // GONE pauses instead of ending. A download that vanished is treated differently
                // from one that finished or failed.
                LinkedState.GONE ->
                    WatchAction.Pause(w.id)
                LinkedState.ACTIVE, LinkedState.RECORDING -> null
            }
        }
    }

/**
 * Applique le résultat d'un probe à l'état d'une chaîne et décide s'il faut lancer un téléchargement.
 * LIVE → lance. Sinon, si des segments existent et que la chaîne n'est pas NOT_PUBLIC, compte un raté,
 * repasse en veille et programme le prochain check ; sinon programme seulement le prochain check
 * (ratés remis à zéro tant qu'aucun segment n'existe).
 */
fun applyProbeResult(
    w: WatchedChannel,
    result: LiveProbeStatus,
    nowMs: Long,
): Pair<WatchedChannel, Boolean> {
    // The probe time and result are always recorded, whatever the outcome.
    val updated = w.copy(lastProbe = result, lastCheckAtEpochMs = nowMs)
    return when (result) {
        LiveProbeStatus.LIVE -> updated.copy(missCount = 0) to true
        else -> {
            // With no recorded part yet, the miss count is forced back to 0, so isSessionEnded can
            // never fire before a first recording. NOT_PUBLIC keeps the current miss count, so a
            // private or hidden show never pushes a session toward its end.
            if (updated.partCount == 0 || result == LiveProbeStatus.NOT_PUBLIC) {
                val missCount = if (updated.partCount == 0) 0 else w.missCount
                updated.copy(
                    missCount = missCount,
                    nextCheckAtEpochMs = nowMs + w.rescanIntervalMs,
                ) to false
            } else {
                // Only a real miss (OFFLINE or UNKNOWN with parts already recorded) counts toward
                // sessionEndThreshold. Status is forced back to WATCHING. Example: maxRetries 3, a
                // 2 min interval and 3 misses in a row end the session after about 6 min.
                updated.copy(
                    nextCheckAtEpochMs = nowMs + w.rescanIntervalMs,
                    missCount = w.missCount + 1,
                    status = WatchStatus.WATCHING,
                ) to false
            }
        }
    }
}

/** Nombre de ratés consécutifs qui marquent la fin d'une session (maxRetries, ou 10 si nul). */
fun sessionEndThreshold(w: WatchedChannel): Int =
    if (w.maxRetries > 0) w.maxRetries else WATCH_DEFAULT_RETRIES

/** Une session d'enregistrement est terminée quand on a des segments et au moins [sessionEndThreshold] ratés consécutifs. */
fun isSessionEnded(w: WatchedChannel): Boolean =
    w.partCount > 0 && w.missCount >= sessionEndThreshold(w)

/**
 * Réconcilie les surveillances au chargement. Une chaîne RECORDING perd son téléchargement lié et
 * repasse en veille ; une chaîne GAVE_UP repasse en veille. Les deux sont vérifiées dès le prochain tick.
 */
fun reconcileWatchesOnLoad(loaded: List<WatchedChannel>): List<WatchedChannel> =
    loaded.map {
        when (it.status) {
            // A download link from before the load is no longer trusted. The channel is probed
            // again at once instead of waiting on that download.
            WatchStatus.RECORDING -> it.copy(
                status = WatchStatus.WATCHING,
                linkedDownloadId = null,
                nextCheckAtEpochMs = null,
            )
            // GAVE_UP does not survive a reload. The channel starts watching again at the next
            // tick.
            WatchStatus.GAVE_UP -> it.copy(
                status = WatchStatus.WATCHING,
                nextCheckAtEpochMs = null,
            )
            else -> it
        }
    }

/**
 * Indique si la session d'une chaîne est prête à être finalisée : fichier de session présent, plus
 * d'enregistrement ni de téléchargement lié, et chaîne abandonnée, en pause (hors LOW_DISK) ou
 * session terminée.
 */
fun shouldFinalizeSession(w: WatchedChannel): Boolean =
    w.sessionFilePath != null && w.status != WatchStatus.RECORDING && w.linkedDownloadId == null &&
        // LOW_DISK pause keeps the session.
        if (w.status == WatchStatus.PAUSED) w.pauseReason != WatchPauseReason.LOW_DISK
        else w.status == WatchStatus.GAVE_UP || isSessionEnded(w)

/**
 * Réserve une session prête à être finalisée : `sessionFilePath` devient null et l'ancien chemin est
 * renvoyé (null si rien à finaliser).
 */
fun claimSessionForFinalize(w: WatchedChannel): Pair<WatchedChannel, String?> {
    // sessionFilePath is cleared in the returned state. Once the caller stores it, a second claim
    // returns null, so a session is finalized at most once.
    if (!shouldFinalizeSession(w)) return w to null
    return w.copy(sessionFilePath = null) to w.sessionFilePath
}

/**
 * Remplace le chemin d'un segment enregistré.
 */
fun renameRecordedPart(w: WatchedChannel, oldPath: String, newPath: String): WatchedChannel =
    w.copy(recordedParts = w.recordedParts.map { if (it.path == oldPath) it.copy(path = newPath) else it })

/**
 * Marque le début d'un enregistrement : passe en RECORDING, lie le téléchargement, compte un nouveau
 * segment et remet les ratés à zéro.
 */
fun markRecordingStarted(w: WatchedChannel, downloadId: String, nowMs: Long): WatchedChannel =
    w.copy(
        status = WatchStatus.RECORDING,
        linkedDownloadId = downloadId,
        partCount = w.partCount + 1,
        missCount = 0,
        lastCheckAtEpochMs = nowMs,
    )

/**
 * Marque la fin d'un enregistrement et repasse en veille. Un [completedPath] non vide devient le
 * fichier de session et est ajouté aux segments enregistrés.
 */
fun markRecordingEnded(
    w: WatchedChannel,
    nowMs: Long,
    completedPath: String? = null,
): WatchedChannel =
    w.copy(
        status = WatchStatus.WATCHING,
        linkedDownloadId = null,
        nextCheckAtEpochMs = nowMs + WATCH_RECHECK_AFTER_END_MS,
        sessionFilePath = completedPath?.takeIf { it.isNotBlank() } ?: w.sessionFilePath,
        recordedParts = completedPath
            ?.takeIf { it.isNotBlank() }
            ?.let { path -> w.recordedParts.filterNot { it.path == path } + RecordedPart(path, nowMs) }
            ?: w.recordedParts,
    )

/**
 * Ferme la session : vide `sessionFilePath` et, si [remuxedPath] est fourni, renomme le segment
 * correspondant à l'ancien fichier de session.
 */
fun closeRecordingSession(w: WatchedChannel, remuxedPath: String? = null): WatchedChannel {
    // With no session file there is nothing to rename. sessionFilePath is still set to null so the
    // result is the same either way.
    val old = w.sessionFilePath ?: return w.copy(sessionFilePath = null)
    val replacement = remuxedPath?.takeIf { it.isNotBlank() }
    // A blank remuxedPath is treated as absent, so the parts keep their old paths.
    val recordedParts = replacement?.let { new ->
        w.recordedParts.map { if (it.path == old) it.copy(path = new) else it }
    } ?: w.recordedParts
    return w.copy(sessionFilePath = null, recordedParts = recordedParts)
}

/**
 * Met la surveillance en pause pour [reason] (par défaut [WatchPauseReason.USER]).
 */
fun pauseWatch(w: WatchedChannel, reason: WatchPauseReason = WatchPauseReason.USER): WatchedChannel =
    w.copy(
        status = WatchStatus.PAUSED,
        linkedDownloadId = null,
        nextCheckAtEpochMs = null,
        pauseReason = reason,
    )

/** Met la surveillance en pause faute d'espace disque. */
fun pauseForLowDisk(w: WatchedChannel): WatchedChannel = pauseWatch(w, WatchPauseReason.LOW_DISK)

/**
 * Auto-reprend les check-bots LOW_DISK quand freeBytes repasse au-dessus du seuil + marge.
 * Sans effet si l'espace reste insuffisant.
 */
fun resumeLowDiskPausedWatches(watches: List<WatchedChannel>, freeBytes: Long, minFreeBytes: Long): List<WatchedChannel> {
    val threshold = minFreeBytes + WATCH_LOW_DISK_RESUME_MARGIN_BYTES
    // The margin (1 GiB) stops pauses from flipping on and off around the floor. Example: with a 2
    // GiB floor, watches resume only once at least 3 GiB is free.
    if (freeBytes < threshold) return watches
    return watches.map { if (it.status == WatchStatus.PAUSED && it.pauseReason == WatchPauseReason.LOW_DISK) resumeWatch(it) else it }
}

/** Clôture l'enregistrement puis met en pause faute d'espace disque. */
fun markRecordingEndedLowDisk(w: WatchedChannel, nowMs: Long, completedPath: String?): WatchedChannel =
    pauseForLowDisk(markRecordingEnded(w, nowMs, completedPath))

/** Redémarre une surveillance en pause : remet les ratés à zéro et la vérifie au prochain tick. */
fun resumeWatch(w: WatchedChannel): WatchedChannel =
    w.copy(
        status = WatchStatus.WATCHING,
        missCount = 0,
        nextCheckAtEpochMs = null,
        pauseReason = null,
    )
