/*
 * Lists the five views the library feature can show, from library to management.
 */
package dev.calvelor.nzb720.features.library

enum class ArrSurface { LIBRARY, CALENDAR, QUEUE, INTERACTIVE_SEARCH, MANAGEMENT }
