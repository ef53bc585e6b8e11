/*
 * Lists the value kinds a V2 editable field can have; capability lookups fall back to TEXT.
 */
package dev.calvelor.nzb720.service.legacytv

enum class LegacyTvFieldType {
    TEXT,
    NUMBER,
    BOOLEAN,
}
