/*
 * Runs one settings export or import against a document the user picked, on the IO dispatcher, and
 * turns the outcome into a message for the user. Every outcome ends as text and never as a thrown
 * exception, including a document that cannot be opened.
 */
package dev.calvelor.nzb720.integration

import android.content.ContentResolver
import android.net.Uri
import dev.calvelor.nzb720.features.settings.SettingsTransferResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Writes the settings archive to, or reads it from, the document the user picked, and says how it
 * went. The transfer is authorized once by the sensitive unlock that came before the picker.
 */
internal suspend fun transferSettingsArchive(
    graph: AppGraph,
    resolver: ContentResolver,
    document: Uri,
    export: Boolean,
    password: CharArray,
): String {
    // Opening and copying run off the main thread. The use block closes the stream whether the
    // transfer returns or throws.
    val result = withContext(Dispatchers.IO) {
        runCatching {
            if (export) {
                // A null stream from the resolver throws at the non-null assertion. That
                // exception, like any other from opening or transferring, becomes the same generic
                // failure message.
                resolver.openOutputStream(document)!!.use { graph.settingsTransfer.exportTo(it, password) }
            } else {
                resolver.openInputStream(document)!!.use { graph.settingsTransfer.importFrom(it, password) }
            }
        }.getOrElse { SettingsTransferResult.Failed("Could not open the chosen document.") }
    }
    // This when expression has no else branch, so every new result type needs its own message here
    // before the code compiles.
    return when (result) {
        SettingsTransferResult.Complete -> if (export) "Settings exported." else "Settings imported."
        SettingsTransferResult.AuthorizationRequired -> "Unlock the device to move settings."
        SettingsTransferResult.ArchiveTooLarge -> "The settings archive is too large."
        SettingsTransferResult.InvalidArchive -> "The password is wrong or the file is not a settings archive."
        is SettingsTransferResult.Failed -> result.safeMessage
    }
}
