/*
 * Four refresh states for Explore, separate from the load states and including PARTIAL.
 */
package dev.calvelor.nzb720.features.explore

enum class ExploreRefreshState { IDLE, RUNNING, PARTIAL, ERROR }
