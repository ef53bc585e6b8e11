/*
 * Three label case constants with no behaviour or data of their own.
 */
package dev.calvelor.nzb720.core.ui

enum class NzbLabelCase {
    TECHNICAL,
    EDITORIAL,
    SENTENCE,
}
