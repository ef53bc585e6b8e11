/*
 * Defines fixed string identifiers for the service setup screen, its input fields, test and save
 * actions, test progress and result, and save error.
 */
package dev.calvelor.nzb720.integration

internal object ServiceSetupSemantics {
    const val SCREEN = "service-setup-screen"
    const val ADDRESS = "service-setup-address"
    const val API_KEY = "service-setup-api-key"
    const val USERNAME = "service-setup-username"
    const val PASSWORD = "service-setup-password"
    const val CERTIFICATE_FINGERPRINT = "service-setup-certificate-fingerprint"
    const val CERTIFICATE_PEM = "service-setup-certificate-pem"
    const val TEST_ACTION = "service-setup-test-action"
    const val SAVE_ACTION = "service-setup-save-action"
    /**
     * The value is service-setup-authentication-default, so any lookup by string must use that
     * text rather than one derived from the constant's name.
     */
    const val NEXT_ACTION = "service-setup-authentication-default"
    const val TEST_PROGRESS = "service-setup-test-progress"
    const val TEST_RESULT = "service-setup-test-result"
    const val SAVE_ERROR = "service-setup-save-error"
}
