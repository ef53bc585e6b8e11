package dev.calvelor.nzb720.features.widget

/**
 * Holds the snapshot that update writes and refreshAppearance reads back.
 */
interface UpcomingMediaWidgetStore {
    fun read(): UpcomingMediaWidgetSnapshot?
    fun write(snapshot: UpcomingMediaWidgetSnapshot)
}
