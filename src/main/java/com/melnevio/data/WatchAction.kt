package com.melnevio.data

/**
 * 워치 대상 URL 별 개별 액션. 순수 값.
 * Action décidée pour une chaîne surveillée à un instant donné.
 */
sealed class WatchAction {
    // Each action carries only the target watch id, nothing else.

    /** Lance un probe de statut pour cette chaîne. */
    data class Probe(val watchId: String) : WatchAction()
    /** Le téléchargement lié est terminé : clôture enregistrement et repart en veille. */
    data class RecordingEnded(val watchId: String) : WatchAction()
    /** Le téléchargement lié a disparu : met la surveillance en pause. */
    data class Pause(val watchId: String) : WatchAction()
}
