/*
 * Enumerates three heading strategies, chosen through the composition bundle's heading field.
 */
package dev.calvelor.nzb720.core.ui

enum class NzbHeadingStrategy {
    ORBITAL_TELEMETRY,
    PRINTED_REGISTER,
    SOFT_SENTENCE,
}
