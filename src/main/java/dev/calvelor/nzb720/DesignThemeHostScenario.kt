/*
 * Lists the fixture scenarios the design-theme test host can show, and each one is mapped to a
 * screen in the host's content. decode turns a scenario name back into its constant and falls back
 * to CHOOSER when the name is unknown.
 */
package dev.calvelor.nzb720

internal enum class DesignThemeHostScenario {
    CHOOSER,
    CHOOSER_THEN_LOCK,
    SHELL,
    APPEARANCE,
    APP_LOCK,
    SETTINGS_APP_LOCK_DISABLED,
    SETTINGS_APP_LOCK_ENABLED,
    DASHBOARD_LOADING,
    DASHBOARD_EMPTY,
    DASHBOARD_PARTIAL,
    LIBRARY_LOADING,
    LIBRARY_MISSING,
    LIBRARY_ERROR,
    LIBRARY_READY,
    STATE_RETENTION,
    DOWNLOADS_POPULATED,
    DOWNLOADS_HISTORY_EMPTY,
    DOWNLOADS_QUEUE_POPULATED,
    DOWNLOADS_MULTIPLE_CLIENTS,
    DOWNLOADS_CONNECTING_CACHED,
    DOWNLOADS_OFFLINE_CACHED,
    DOWNLOADS_OFFLINE_NO_CACHE,
    DOWNLOADS_HISTORY_UNAVAILABLE,
    DOWNLOADS_REFRESH_RUNNING,
    DOWNLOADS_REFRESH_PARTIAL,
    DOWNLOADS_REFRESH_ERROR,
    EXPLORE_POPULATED,
    EXPLORE_ERROR,
    SEARCH_POPULATED,
    SERVICE_DETAIL,
    INDEXER_POPULATED,
    INDEXER_LOADING,
    INDEXER_ERROR,
    LEGACY_TV_POPULATED,
    LEGACY_TV_ERROR,
    ITEM_DETAIL,
    TIMELINE,
    FEEDBACK,
    DIALOG,
    ;

    companion object {
        /**
         * Matching is exact and case-sensitive on the constant name. For example, "SHELL" decodes
         * to SHELL, while "shell" yields CHOOSER.
         */
        fun decode(value: String): DesignThemeHostScenario = entries.firstOrNull { it.name == value } ?: CHOOSER
    }
}
