/*
 * Builds a theme's tag slug by lowercasing persistedId and turning underscores into hyphens.
 */
@file:JvmName("DesignTestTagsKt")

package dev.calvelor.nzb720.core.ui

import java.util.Locale

fun DesignTheme.testSlug(): String = persistedId.lowercase(Locale.ROOT).replace('_', '-')
