/*
 * Counts changed entities and timeline events; plus combines two deltas.
 */
package dev.calvelor.nzb720.integration

data class RepositoryDelta(
    val changedEntities: Int = 0,
    val changedTimelineEvents: Int = 0,
) {
    val totalChanged: Int
        get() = changedEntities + changedTimelineEvents

    /**
     * Adds field by field: (2,1) plus (3,0) gives (5,1), so totalChanged is 6.
     */
    operator fun plus(other: RepositoryDelta): RepositoryDelta = RepositoryDelta(
        changedEntities = changedEntities + other.changedEntities,
        changedTimelineEvents = changedTimelineEvents + other.changedTimelineEvents,
    )
}
