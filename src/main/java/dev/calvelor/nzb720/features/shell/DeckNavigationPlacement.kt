/*
 * Names the two placements for deck navigation: bottom or rail.
 */
package dev.calvelor.nzb720.features.shell

enum class DeckNavigationPlacement { BOTTOM, RAIL }
