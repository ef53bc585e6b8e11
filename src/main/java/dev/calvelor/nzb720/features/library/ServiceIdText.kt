/*
 * Turns a ServiceId into a CharSequence by returning its value unchanged.
 */
package dev.calvelor.nzb720.features.library

import dev.calvelor.nzb720.core.model.ServiceId

private fun ServiceIdText(it: ServiceId): CharSequence = it.value
