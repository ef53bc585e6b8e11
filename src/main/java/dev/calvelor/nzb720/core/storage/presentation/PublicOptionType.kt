/*
 * The value types a public option may take: text, integer or boolean.
 */
package dev.calvelor.nzb720.core.storage.presentation

enum class PublicOptionType { TEXT, INTEGER, BOOLEAN }
