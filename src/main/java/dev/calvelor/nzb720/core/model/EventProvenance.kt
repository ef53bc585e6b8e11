/*
 * Three possible origins of a timeline event: server history, a local action, or a linked
 * downloader.
 */
package dev.calvelor.nzb720.core.model

enum class EventProvenance { SERVER_HISTORY, LOCAL_ACTION, LINKED_DOWNLOADER }
