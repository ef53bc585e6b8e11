/*
 * Catalogues the actions a download client may be asked to perform, each with a display label and
 * two flags: whether the action needs a text value, which DownloadMutation enforces, and whether
 * it removes data or alters files.
 */
package dev.calvelor.nzb720.features.downloads

/**
 * Both flags default to false, but every entry passes requiresTextValue by position and
 * destructiveOrFileMutation by name.
 */
enum class DownloadOperation(
    val label: String,
    val requiresTextValue: Boolean = false,
    val destructiveOrFileMutation: Boolean = false,
) {
    /**
     * Takes the URL or magnet as its text value, whereas ADD_FILE takes none.
     */
    ADD_URL("Add URL or magnet", true, destructiveOrFileMutation = false),
    ADD_FILE("Add NZB or torrent file", false, destructiveOrFileMutation = false),
    PAUSE("Pause", false, destructiveOrFileMutation = false),
    RESUME("Resume", false, destructiveOrFileMutation = false),
    START("Start", false, destructiveOrFileMutation = false),
    FORCE_START("Force start", false, destructiveOrFileMutation = false),
    RETRY("Retry", false, destructiveOrFileMutation = false),
    REPROCESS("Reprocess", false, destructiveOrFileMutation = true),
    REDOWNLOAD("Redownload", false, destructiveOrFileMutation = true),
    RECHECK("Force recheck", false, destructiveOrFileMutation = false),
    REANNOUNCE("Reannounce", false, destructiveOrFileMutation = false),
    /**
     * DELETE and DELETE_WITH_DATA both carry the flag, so it does not separate keeping data from
     * removing it.
     */
    DELETE("Remove", false, destructiveOrFileMutation = true),
    DELETE_WITH_DATA("Remove data", false, destructiveOrFileMutation = true),
    PURGE("Purge history", false, destructiveOrFileMutation = true),
    ARCHIVE("Archive history", false, destructiveOrFileMutation = true),
    MOVE("Move to queue position", true, destructiveOrFileMutation = false),
    RENAME("Rename", true, destructiveOrFileMutation = true),
    SET_CATEGORY("Set category", true, destructiveOrFileMutation = false),
    SET_PRIORITY("Set priority", true, destructiveOrFileMutation = false),
    POST_PROCESS("Post-process", false, destructiveOrFileMutation = true),
    MARK_GOOD("Mark good", false, destructiveOrFileMutation = false),
    MARK_BAD("Mark bad", false, destructiveOrFileMutation = false),
    /**
     * Marked both value-taking and file-mutating, like RENAME and SET_DOWNLOAD_PATH.
     */
    SET_FILE_PRIORITY("Set file priority", true, destructiveOrFileMutation = true),
    ADD_TRACKER("Add tracker", true, destructiveOrFileMutation = false),
    REMOVE_TRACKER("Remove tracker", true, destructiveOrFileMutation = false),
    SET_TAGS("Set labels/tags", true, destructiveOrFileMutation = false),
    SET_DOWNLOAD_PATH("Set download path", true, destructiveOrFileMutation = true),
    SET_SPEED_LIMITS("Set speed limits", true, destructiveOrFileMutation = false),
    SET_CONNECTION_LIMITS("Set connection limits", true, destructiveOrFileMutation = false),
    SET_ALTERNATIVE_SPEED_LIMIT(
        "Set alternative speed limit",
        true,
        destructiveOrFileMutation = false,
    ),
    /**
     * Global actions take no value, and DownloadMutation accepts them with any target set,
     * including an empty one.
     */
    GLOBAL_PAUSE("Pause all", false, destructiveOrFileMutation = false),
    GLOBAL_RESUME("Resume all", false, destructiveOrFileMutation = false),
}
