/*
 * Adapts StartupCoordinator.acknowledgeShellReady into a () -> Unit callback object.
 */
package dev.calvelor.nzb720

internal class AcknowledgeShellReadyRef(
    private val receiver: StartupCoordinator
) : () -> Unit {
    override fun invoke() = receiver.acknowledgeShellReady()
}
