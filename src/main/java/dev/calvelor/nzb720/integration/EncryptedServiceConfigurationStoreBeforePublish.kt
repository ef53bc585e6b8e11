/*
 * Names a suspending callback that receives a list of configured services.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.features.settings.ConfiguredService

internal typealias BeforePublish = suspend (List<ConfiguredService>) -> Unit
