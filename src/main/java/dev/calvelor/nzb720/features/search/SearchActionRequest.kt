package dev.calvelor.nzb720.features.search

import dev.calvelor.nzb720.core.model.ActionType
import dev.calvelor.nzb720.core.model.SearchResult

/** One of a result's own actions, asked for by the user; the shell decides whether it needs a confirmation. */
data class SearchActionRequest(
    val result: SearchResult,
    val action: ActionType,
)
