/*
 * The two sections of the service hub: requests and playback.
 */
package dev.calvelor.nzb720.integration

enum class ServiceHubSection { REQUESTS, PLAYBACK }
