package com.melnevio.data

internal class SchedulePersistenceSave1(
    private val persistence: SchedulePersistence,
) : (String) -> List<SchedulePersistence.PersistedSchedule> {
    /**
     * Also delegates to persistence.decode, returning the schedules read from the encoded string.
     */
    override fun invoke(encoded: String): List<SchedulePersistence.PersistedSchedule> =
        persistence.decode(encoded)
}
