/*
 * Turns each ServiceId into a "?" placeholder while appending its value to the shared argument
 * list, keeping joined placeholders and bind values in the same order.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.core.model.ServiceId

private class ServiceClauseArgumentCollector(
  private val arguments: MutableList<Any?>,
) : (ServiceId) -> CharSequence {
  override fun invoke(serviceId: ServiceId): CharSequence {
    arguments.add(serviceId.value)
    return "?"
  }
}
