/*
 * Shared string constants that name library action parameters, from the foreign id, root folder
 * and profile ids through the tags, path, delete flag, guid, indexer and download client ids.
 */
package dev.calvelor.nzb720.service.ecosystem.arr

object LibraryArrActionParameters {
    const val FOREIGN_ID = "foreignId"
    const val ROOT_FOLDER_PATH = "rootFolderPath"
    const val QUALITY_PROFILE_ID = "qualityProfileId"
    const val METADATA_PROFILE_ID = "metadataProfileId"
    const val MONITORED = "monitored"
    const val TAGS = "tags"
    const val PATH = "path"
    const val DELETE_FILES = "deleteFiles"
    const val GUID = "guid"
    const val INDEXER_ID = "indexerId"
    const val DOWNLOAD_CLIENT_ID = "downloadClientId"
}
