/*
 * Wraps MainActivity.acknowledgePresentationShellReady as a no-argument function object.
 */
package dev.calvelor.nzb720

internal class AcknowledgePresentationShellReadyRef(
    private val receiver: MainActivity
) : () -> Unit {
    override fun invoke() = receiver.acknowledgePresentationShellReady()
}
