package com.melnevio.data

internal class SchedulePersistenceLoad1(
    private val persistence: SchedulePersistence,
) : (String) -> List<SchedulePersistence.PersistedSchedule> {
    /**
     * Exposes persistence.decode as a plain function from the encoded string to schedules.
     */
    override fun invoke(encoded: String): List<SchedulePersistence.PersistedSchedule> =
        persistence.decode(encoded)
}
