/*
 * Names the app's navigation destinations, each with an inventory id and a route pattern; braced
 * segments such as {serviceId} are path arguments, and ITEM_DETAIL takes four of them.
 */
package dev.calvelor.nzb720.features.shell

internal enum class ProductionRoute(
  val inventoryId: String,
  val pattern: String,
) {
  DASHBOARD("dashboard", "dashboard"),
  LIBRARY("library", "library"),
  ACTIVITY("activity", "activity"),
  EXPLORE("explore", "requests"),
  MORE("more", "more"),
  SEARCH("search", "search"),
  SERVICE_SETUP("service-setup", "service-setup"),
  SERVICE_DETAIL("service-detail", "service/{serviceId}"),
  INDEXER_WORKSPACE("indexer-workspace", "indexer-workspace/{serviceId}"),
  LEGACY_TV("legacy-tv", "legacy-tv/{serviceId}"),
  ITEM_DETAIL(
    "item-detail",
    "item/{serviceId}/{kind}/{remoteId}/{parentId}",
  ),
}
