/*
 * Names the three data sets a refresh can target: library, queue or calendar.
 */
package dev.calvelor.nzb720.features.library

enum class ArrRefreshTarget { LIBRARY, QUEUE, CALENDAR }
