/*
 * Maps every visible surface of the app to an inventory id and the ProductionRoute it appears
 * under, so several surfaces can share one route: LIBRARY and ITEM_DETAIL each have six. Surfaces
 * with a null route belong to no single destination.
 */
package dev.calvelor.nzb720.features.shell

internal enum class ProductionVisibleSurface(
  val inventoryId: String,
  val route: ProductionRoute?,
) {
  APP_LOCK("app-lock", null),
  SHELL_CHROME("shell-chrome", null),
  DASHBOARD_STATUS("dashboard-status", ProductionRoute.DASHBOARD),
  LIBRARY_CATALOGUE("library-catalogue", ProductionRoute.LIBRARY),
  LIBRARY_CALENDAR("library-calendar", ProductionRoute.LIBRARY),
  LIBRARY_QUEUE("library-queue", ProductionRoute.LIBRARY),
  LIBRARY_MANAGEMENT("library-management", ProductionRoute.LIBRARY),
  LIBRARY_INTERACTIVE_SEARCH(
    "library-interactive-search",
    ProductionRoute.LIBRARY,
  ),
  LIBRARY_POSTERS("library-posters", ProductionRoute.LIBRARY),
  DOWNLOAD_ACTIVITY("download-activity", ProductionRoute.ACTIVITY),
  /**
   * These item tabs and ITEM_DETAIL_CONTENT below all resolve to the one ITEM_DETAIL pattern with
   * four path arguments.
   */
  ITEM_TIMELINE("item-timeline", ProductionRoute.ITEM_DETAIL),
  ITEM_FILES("item-files", ProductionRoute.ITEM_DETAIL),
  ITEM_SEARCH("item-search", ProductionRoute.ITEM_DETAIL),
  ITEM_SUBTITLES("item-subtitles", ProductionRoute.ITEM_DETAIL),
  ITEM_TMDB("item-tmdb", ProductionRoute.ITEM_DETAIL),
  EXPLORE_DISCOVERY("explore-discovery", ProductionRoute.EXPLORE),
  EXPLORE_WATCHING("explore-watching", ProductionRoute.EXPLORE),
  EXPLORE_REQUESTS("explore-requests", ProductionRoute.EXPLORE),
  EXPLORE_PLAYBACK("explore-playback", ProductionRoute.EXPLORE),
  /**
   * Settings sits under MORE, so its id does not echo its route's name.
   */
  SETTINGS("settings", ProductionRoute.MORE),
  SEARCH_RESULTS("search-results", ProductionRoute.SEARCH),
  SERVICE_SETUP_FORM(
    "service-setup-form",
    ProductionRoute.SERVICE_SETUP,
  ),
  SERVICE_DETAIL_STATUS(
    "service-detail-status",
    ProductionRoute.SERVICE_DETAIL,
  ),
  INDEXER_WORKSPACE_CONTENT(
    "indexer-workspace-content",
    ProductionRoute.INDEXER_WORKSPACE,
  ),
  LEGACY_TV_CONTENT(
    "legacy-tv-content",
    ProductionRoute.LEGACY_TV,
  ),
  ITEM_DETAIL_CONTENT(
    "item-detail-content",
    ProductionRoute.ITEM_DETAIL,
  ),
  GLOBAL_FEEDBACK("global-feedback", null),
  GLOBAL_SHEET("global-sheet", null),
  GLOBAL_DESTRUCTIVE_DIALOG(
    "global-destructive-dialog",
    null,
  ),
}
