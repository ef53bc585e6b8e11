/*
 * Pairs a request ID with the outcome reached for that request.
 */
package dev.calvelor.nzb720

data class AuthorizationResponse(val requestId: String, val outcome: AuthorizationOutcome)
