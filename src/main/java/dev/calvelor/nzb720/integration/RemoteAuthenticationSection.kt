/*
 * Collects the optional remote fallback address and, once it is non-blank, a separate set of
 * credentials for it, laid out by the given CredentialShape. Every field writes directly into
 * caller-owned MutableState holders, and RemoteAddressErrorLiveText reads the same error state.
 * Editing the address clears any pending error. Blanking it wipes all six remote credential
 * values.
 */
package dev.calvelor.nzb720.integration

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType

import dev.calvelor.nzb720.features.settings.CredentialShape

/**
 * Holds no state of its own, so each instance reads and writes only the MutableState holders given
 * to it.
 */
internal class RemoteAuthenticationSection(
    private val authenticationShape: CredentialShape,
    private val remoteAddress: MutableState<String>,
    private val remoteAddressError: MutableState<String?>,
    private val remoteUsername: MutableState<String>,
    private val remotePassword: MutableState<String>,
    private val remoteApiKey: MutableState<String>,
    private val remoteCustomHeaderName: MutableState<String>,
    private val remoteCustomSecret: MutableState<String>,
    private val remoteCookie: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The address is cut to 512 characters before the blank check, so the check sees the
        // stored value. An input of only spaces counts as blank and triggers the credential reset.
        SetupTextField(
            value = remoteAddress.value,
            onValueChange = {
                remoteAddress.value = it.take(512)
                remoteAddressError.value = null
                // Clearing the remote address also drops its credentials.
                if (remoteAddress.value.isBlank()) {
                    remoteUsername.value = ""
                    remotePassword.value = ""
                    remoteApiKey.value = ""
                    remoteCustomHeaderName.value = ""
                    remoteCustomSecret.value = ""
                    remoteCookie.value = ""
                }
            },
            label = "Remote HTTPS fallback (optional)",
            isError = remoteAddressError.value != null,
            supportingContent = { RemoteAddressErrorLiveText(remoteAddressError)() },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Next),
        )
        // This is the same non-blank test that decides whether CertificateSection shows its remote
        // block.
        if (remoteAddress.value.isNotBlank()) {
            Text(
                "Remote endpoint authentication",
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleSmall,
            )
            Text(
                "Enter this origin's credential separately. The local credential is never copied or replayed to the remote origin.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // Only the custom header name is capped, at 128 characters; the other remote
            // credential values are stored as typed.
            AuthenticationFields(
                shape = authenticationShape,
                prefix = "Remote ",
                apiKey = remoteApiKey.value,
                onApiKeyChange = { remoteApiKey.value = it },
                username = remoteUsername.value,
                onUsernameChange = { remoteUsername.value = it },
                password = remotePassword.value,
                onPasswordChange = { remotePassword.value = it },
                customHeaderName = remoteCustomHeaderName.value,
                onCustomHeaderNameChange = { remoteCustomHeaderName.value = it.take(128) },
                customSecret = remoteCustomSecret.value,
                onCustomSecretChange = { remoteCustomSecret.value = it },
                cookie = remoteCookie.value,
                onCookieChange = { remoteCookie.value = it },
            )
        }
    }
}
