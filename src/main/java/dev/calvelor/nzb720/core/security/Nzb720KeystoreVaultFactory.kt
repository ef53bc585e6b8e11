/*
 * Builds the vault with three AndroidKeystoreAesGcm ciphers under distinct aliases, one per access
 * class. Only the foreground cipher requires user authentication, and operational records get
 * their own cipher instead of sharing the polling default.
 */
package dev.calvelor.nzb720.core.security

object Nzb720KeystoreVaultFactory {
    fun create(records: VaultRecordStore): KeystoreCredentialVault = KeystoreCredentialVault(
        records = records,
        foregroundCipher = AndroidKeystoreAesGcm(
            alias = "nzb720.vault.foreground.v1",
            requireUserAuthentication = true,
        ),
        pollingCipher = AndroidKeystoreAesGcm(
            alias = "nzb720.vault.polling.v1",
            requireUserAuthentication = false,
        ),
        operationalCipher = AndroidKeystoreAesGcm(
            alias = "nzb720.vault.operational.v1",
            requireUserAuthentication = false,
        ),
    )
}
