/*
 * Declares suspending load and save of library preferences, leaving storage to implementations.
 */
package dev.calvelor.nzb720.features.library

interface ArrLibraryPreferenceRepository {
    suspend fun loadArrLibraryPreferences(): ArrLibraryPreferences
    suspend fun saveArrLibraryPreferences(preferences: ArrLibraryPreferences)
}
