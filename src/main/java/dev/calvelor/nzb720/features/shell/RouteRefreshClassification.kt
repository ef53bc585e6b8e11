/*
 * Kinds of route action; each semanticsValue is the string written into and parsed from tags and
 * semantics.
 */
package dev.calvelor.nzb720.features.shell

internal enum class RouteRefreshClassification(val semanticsValue: String) {
    PRIMARY_DATA_REFRESH("primary-data-refresh"),
    FAILURE_SCOPED_RETRY("failure-scoped-retry"),
    DOMAIN_OPERATION("domain-operation"),
    PAGINATION("pagination"),
    CONNECTION_TEST("connection-test"),
}
