/*
 * Lists the seven tones a status presentation can carry.
 */
package dev.calvelor.nzb720.core.ui

enum class NzbStatusTone { HEALTHY, WARNING, ERROR, NEUTRAL, INFORMATION, CACHED, OFFLINE }
