/*
 * Exposes a lambda that reduces a ServiceId to its value.
 */
package dev.calvelor.nzb720.features.shell

import dev.calvelor.nzb720.core.model.ServiceId

internal val AdapterKeyPart = { service: ServiceId -> service.value }
