/*
 * Pairs each presentation surface with its label and a marker string naming that surface's drawn
 * frame.
 */
package dev.calvelor.nzb720.features.shell

enum class PresentationSurface(
    val label: String,
    val contentMarker: String,
) {
    DASHBOARD("Dashboard", "dashboard_frame_drawn"),
    SERVICES("Services", "services_frame_drawn"),
    LIBRARY("Library", "library_frame_drawn"),
    ACTIVITY("Activity", "activity_frame_drawn"),
}
