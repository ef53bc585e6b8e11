/*
 * Injects one-time delays into the keystore and legacy startup paths and records timestamped
 * gateway events. This happens only in a debuggable debug build whose no-backup directory holds a
 * valid control file. Every public call re-reads that file through activeControl. When it yields
 * null, each method does nothing and automatic network stays allowed. install must run first to
 * supply the context, and the keystore sleep sets credentialDelayCompleted, which must come before
 * the explicit admission that reopens automatic network.
 */
package dev.calvelor.nzb720.startup

import android.content.Context
import android.os.Process
import android.os.SystemClock
import dev.calvelor.nzb720.BuildConfig
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The debug-only startup-fault gateway.
 *
 * Outside an activated acceptance run, it behaves exactly like
 * the stable (`BuildConfig.DEBUG=false`) gateway.
 */
object StartupFaultGateway {
    /**
     * Shared upper bound for both delays; a value that is negative, non-numeric or above 60000
     * invalidates the whole control instead of being clamped.
     */
    private const val MAX_DELAY_MILLIS: Long = 60_000L

    /**
     * Makes fault_control_installed appear once per process, on the first event or gateway call
     * that sees an active control.
     */
    private val acknowledged = AtomicBoolean(false)
    /**
     * compareAndSet lets only the first caller sleep; later or concurrent callers return at once
     * without waiting for that sleep to finish.
     */
    private val delayedKeystore = AtomicBoolean(false)
    private val credentialDelayCompleted = AtomicBoolean(false)
    private val explicitNetworkAdmission = AtomicBoolean(false)
    private val delayedLegacy = AtomicBoolean(false)
    private var applicationContext: Context? = null

    fun install(context: Context) {
        if (!BuildConfig.DEBUG) return
        applicationContext = context.applicationContext
    }

    fun automaticNetworkAllowed(): Boolean {
        if (activeControl() == null) return true
        // While an acceptance control is active, automatic network stays blocked
        // until the credential delay finishes and network is explicitly admitted.
        return credentialDelayCompleted.get() && explicitNetworkAdmission.get()
    }

    fun allowAutomaticNetworkAfterCredentialDelayForAcceptance() {
        // Throws IllegalStateException if no control is active or keystoreGateway has not yet
        // finished its sleep.
        check(BuildConfig.DEBUG && activeControl() != null && credentialDelayCompleted.get())
        explicitNetworkAdmission.set(true)
    }

    fun debugAcceptanceActive(): Boolean = activeControl() != null

    fun event(name: String, detail: String = "state=observed") {
        val control = activeControl() ?: return
        acknowledge(control)
        append(name, detail)
    }

    fun keystoreGateway() {
        val control = activeControl() ?: return
        acknowledge(control)
        if (!delayedKeystore.compareAndSet(false, true)) return
        append("first_keystore_gateway_access", "delayMillis=${control.keystoreDelayMillis}")
        SystemClock.sleep(control.keystoreDelayMillis)
        append("credential_delay_complete", "delayMillis=${control.keystoreDelayMillis}")
        credentialDelayCompleted.set(true)
    }

    fun legacyGateway() {
        val control = activeControl() ?: return
        acknowledge(control)
        if (!delayedLegacy.compareAndSet(false, true)) return
        append("first_legacy_gateway_access", "delayMillis=${control.legacyDelayMillis}")
        SystemClock.sleep(control.legacyDelayMillis)
        append("legacy_delay_complete", "delayMillis=${control.legacyDelayMillis}")
    }

    private fun activeControl(): Control? {
        if (!BuildConfig.DEBUG) return null
        val context = applicationContext ?: return null
        val debuggable = context.applicationInfo.flags and
            android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE != 0
        if (!debuggable) return null
        val file = File(context.noBackupFilesDir, "startup-instrumentation/control-v1.properties")
        if (!file.isFile) return null
        // Every malformed or unlabeled control fails closed: no delay, and no
        // evidence-bearing event is emitted for arbitrary debug leftovers.
        val values = runCatching {
            // Each line splits at its first '='; a line without '=' maps to itself as both key and
            // value, and a repeated key keeps its last value.
            buildMap {
                file.readLines().forEach { line ->
                    put(line.substringBefore('='), line.substringAfter('='))
                }
            }
        }.getOrNull() ?: return null
        // Only version 1 in offline network mode activates; any other value or a missing key means
        // no control.
        if (values["version"] != "1" || values["networkMode"] != "offline") return null
        val keystore = values["keystoreDelayMillis"]?.toLongOrNull()
            ?.takeIf { it in 0L..MAX_DELAY_MILLIS } ?: return null
        val legacy = values["legacyDelayMillis"]?.toLongOrNull()
            ?.takeIf { it in 0L..MAX_DELAY_MILLIS } ?: return null
        return Control(keystore, legacy)
    }

    private fun acknowledge(control: Control) {
        if (acknowledged.compareAndSet(false, true)) {
            append(
                "fault_control_installed",
                "keystoreDelayMillis=${control.keystoreDelayMillis};legacyDelayMillis=${control.legacyDelayMillis}",
            )
        }
    }

    /**
     * Serializes header creation and appends so lines from different threads do not interleave.
     */
    @Synchronized
    private fun append(event: String, detail: String) {
        val context = applicationContext ?: return
        val directory = File(context.noBackupFilesDir, "startup-instrumentation")
        // The directory is never created here, so events are silently dropped unless it already
        // exists.
        if (!directory.isDirectory) return
        val file = File(directory, "gateway-events-v1.tsv")
        // The header is written before the event-name check, so a rejected first event still
        // leaves a header-only file.
        if (!file.exists()) {
            file.writeText("elapsedRealtimeNanos\tevent\tthread\tdetail\n")
        }
        if (!event.matches(Regex("[a-z0-9_]{1,64}"))) return
        // Characters outside the allowed set become underscores, so "a b:c" turns into "a_b_c",
        // and the result is cut to 256 characters.
        val safeDetail = detail.replace(Regex("[^A-Za-z0-9=_;.-]"), "_").take(256)
        file.appendText(
            "${SystemClock.elapsedRealtimeNanos()}\t$event\t" +
                "${Thread.currentThread().name.replace('\t', '_')}\t" +
                "pid=${Process.myPid()};$safeDetail\n",
        )
    }

    private data class Control(
        val keystoreDelayMillis: Long,
        val legacyDelayMillis: Long,
    )
}
