/*
 * A service-id predicate that accepts every id.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.core.model.ServiceId

private object MatchAllServiceIds : (ServiceId) -> Boolean by { true }
