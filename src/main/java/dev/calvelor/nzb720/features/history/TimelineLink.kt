/*
 * Names the targets a timeline entry can link to, each by its id.
 */
package dev.calvelor.nzb720.features.history

sealed interface TimelineLink {
    data class Download(val downloadId: String) : TimelineLink
    data class File(val fileId: String) : TimelineLink
    data class Queue(val queueId: String) : TimelineLink
}
