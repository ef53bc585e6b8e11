/*
 * Accepts a version number and a list of configured services, then returns Unit without using
 * either.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.features.settings.ConfiguredService

@Suppress("UNUSED_PARAMETER")
private suspend fun configuredServicesChanged(version: Long, services: List<ConfiguredService>) = Unit
