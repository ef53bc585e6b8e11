/*
 * Four Explore sections, whose declaration order fixes their ordinals and values() order.
 */
package dev.calvelor.nzb720.features.explore

enum class ExploreSection { DISCOVER, WATCHING_NOW, REQUESTS, PLAYBACK }
