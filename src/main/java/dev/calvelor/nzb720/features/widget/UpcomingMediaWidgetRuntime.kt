/*
 * Install writes the widget store into a volatile field, so the provider's broadcast thread sees
 * the value set by the app graph. Read returns that store's snapshot, or null.
 */
package dev.calvelor.nzb720.features.widget

/**
 * Lets the launcher-driven provider reach the encrypted widget store that the app graph owns.
 * Until the graph installs it, the widget renders its empty state.
 */
object UpcomingMediaWidgetRuntime {
    @Volatile
    private var store: UpcomingMediaWidgetStore? = null

    fun install(store: UpcomingMediaWidgetStore) {
        this.store = store
    }

    /** A store that cannot be read, e.g. while the keystore is locked, also gives the empty state. */
    internal fun read(): UpcomingMediaWidgetSnapshot? =
        store?.let { runCatching { it.read() }.getOrNull() }
}
