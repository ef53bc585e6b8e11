/*
 * Five load states for Explore, with offline kept distinct from error.
 */
package dev.calvelor.nzb720.features.explore

enum class ExploreLoadState { IDLE, LOADING, OFFLINE, ERROR, READY }
