/*
 * Passes a caller's onUnlocked callback through to MainActivity.requestSensitiveUnlock as a
 * one-argument function object.
 */
package dev.calvelor.nzb720

internal class RequestSensitiveUnlockRef(
    private val receiver: MainActivity
) : (() -> Unit) -> Unit {
    override fun invoke(onUnlocked: () -> Unit) = receiver.requestSensitiveUnlock(onUnlocked)
}
