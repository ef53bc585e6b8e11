/*
 * Keys an event by its server id when present, otherwise by its dedupe hash.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.core.model.TimelineEvent

internal fun TimelineEvent.timelineIdentity(): String =
    remoteEventId?.let { "server:$it" } ?: "dedupe:$dedupeHash"
