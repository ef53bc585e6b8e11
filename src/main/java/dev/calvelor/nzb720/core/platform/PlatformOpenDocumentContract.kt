/*
 * Turns a PlatformOpenDocumentRequest into an Android open-document intent and reads the picked
 * documents back as a list of URIs.
 */
package dev.calvelor.nzb720.core.platform

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContract

class PlatformOpenDocumentContract : ActivityResultContract<PlatformOpenDocumentRequest, List<Uri>>() {
    override fun createIntent(context: Context, input: PlatformOpenDocumentRequest): Intent {
        val rootTypes = input.mimeTypes.map { mimeType -> mimeType.substringBefore('/') }.distinct()
        val selectedType = when {
            input.mimeTypes.size == 1 -> input.mimeTypes.single()
            rootTypes.size == 1 -> "${rootTypes.single()}/*"
            else -> "*/*"
        }
        return Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION,
            )
            .setType(selectedType)
            .putExtra(Intent.EXTRA_MIME_TYPES, input.mimeTypes.toTypedArray())
            .apply { if (input.allowMultiple) putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true) }
    }

    override fun parseResult(resultCode: Int, intent: Intent?): List<Uri> {
        // Cancelling the picker or getting no result intent gives an empty list, not an error.
        if (resultCode != Activity.RESULT_OK || intent == null) {
            return emptyList()
        }
        // An insertion-ordered set keeps the picker's order and drops a URI that appears in both
        // data and clipData.
        val uris = linkedSetOf<Uri>()
        intent.data?.let(uris::add)
        val clipData = intent.clipData
        if (clipData != null) {
            repeat(clipData.itemCount) { index ->
                clipData.getItemAt(index).uri?.let(uris::add)
            }
        }
        return uris.toList()
    }
}
