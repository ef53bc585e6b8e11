/*
 * Wraps StartupCoordinator.requestAppUnlock as a () -> Unit callback object.
 */
package dev.calvelor.nzb720

internal class RequestAppUnlockRef(
    private val receiver: StartupCoordinator
) : () -> Unit {
    override fun invoke() = receiver.requestAppUnlock()
}
