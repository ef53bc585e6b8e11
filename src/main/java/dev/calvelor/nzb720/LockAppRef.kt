/*
 * Exposes MainActivity.lockApp as a () -> Unit object for places that expect a callback.
 */
package dev.calvelor.nzb720

internal class LockAppRef(
    private val receiver: MainActivity
) : () -> Unit {
    override fun invoke() = receiver.lockApp()
}
