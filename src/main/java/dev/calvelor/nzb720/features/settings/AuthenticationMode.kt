/*
 * Authentication choices offered for a service, each with its display label.
 */
package dev.calvelor.nzb720.features.settings

enum class AuthenticationMode(val label: String) {
    SERVICE_DEFAULT("Service default"),
    CUSTOM_HEADER("Custom header"),
    COOKIE("Cookie"),
}
