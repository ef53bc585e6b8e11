/*
 * Shows a confirmation dialog for the *arr command held in AppShell.pendingArrUiCommand and lets
 * the user set that command's optional effects first. Each checkbox writes an edited copy of the
 * command back into that state, so the dialog redraws with the new values. Confirm clears the
 * state and then runs the edited command through executeArr, while Cancel or dismissing only
 * clears it.
 */
package dev.calvelor.nzb720.features.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import dev.calvelor.nzb720.core.model.ActionResult
import dev.calvelor.nzb720.core.ui.NzbButton
import dev.calvelor.nzb720.core.ui.NzbButtonKind
import dev.calvelor.nzb720.core.ui.NzbCheckbox
import dev.calvelor.nzb720.core.ui.NzbDialog
import dev.calvelor.nzb720.features.library.ArrUiCommand

/**
 * Holds no state of its own: each toggle builds a copy of the command and passes it to
 * onCommandChange. The caller must store that copy, or the checkbox stays unchanged on the next
 * redraw.
 */
@Composable
private fun ArrCommandDialogContent(command: ArrUiCommand, onCommandChange: (ArrUiCommand) -> Unit) {
  Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
    Text("This destructive action is sent directly to the selected service and is not queued offline.")
    // Only Delete and RemoveQueueItem have options, and any other command shows just the warning
    // above.
    when (command) {
      is ArrUiCommand.Delete -> {
        Text(
          "Optional deletion effects are off unless selected below.",
          style = MaterialTheme.typography.bodySmall,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
          NzbCheckbox(
            checked = command.deleteFiles,
            onCheckedChange = { onCommandChange(command.copy(deleteFiles = it)) },
            label = "Also delete files from storage",
          )
          Text("Also delete files from storage")
        }
        // The exclusion row appears only when the command supports it; otherwise
        // addImportExclusion keeps whatever value the command already holds.
        if (command.supportsImportExclusion) {
          Row(verticalAlignment = Alignment.CenterVertically) {
            NzbCheckbox(
              checked = command.addImportExclusion,
              onCheckedChange = { onCommandChange(command.copy(addImportExclusion = it)) },
              label = "Add an import exclusion",
            )
            Text("Add an import exclusion")
          }
        }
      }
      is ArrUiCommand.RemoveQueueItem -> {
        Text(
          "The queue item will be removed. Optional downloader and blocklist effects are off unless selected.",
          style = MaterialTheme.typography.bodySmall,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
          NzbCheckbox(
            checked = command.removeFromClient,
            onCheckedChange = { onCommandChange(command.copy(removeFromClient = it)) },
            label = "Also remove from the download client",
          )
          Text("Also remove from the download client")
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
          NzbCheckbox(
            checked = command.blocklist,
            onCheckedChange = { onCommandChange(command.copy(blocklist = it)) },
            label = "Add this release to the blocklist",
          )
          Text("Add this release to the blocklist")
        }
      }
      else -> Unit
    }
  }
}

/**
 * Confirms the destructive *arr command that [submitArr] left pending; the options the dialog
 * changes travel in the pending command itself.
 */
@Composable
internal fun AppShell.ArrCommandDialog(onFinished: (ActionResult) -> Unit = {}) {
  // With nothing pending, nothing is drawn, so any path that sets the state to null closes the
  // dialog.
  val command = pendingArrUiCommand.value ?: return
  // The dialog text writes edits back into the pending state, so `command` here is always the
  // latest edited copy. Confirm clears the state before calling executeArr, which removes the
  // dialog while the captured command still runs.
  NzbDialog(
    onDismissRequest = { pendingArrUiCommand.value = null },
    confirmButton = {
      NzbButton(
        text = "Confirm",
        onClick = {
          pendingArrUiCommand.value = null
          executeArr(command, onFinished)
        },
        kind = NzbButtonKind.DESTRUCTIVE,
      )
    },
    dismissButton = {
      NzbButton(text = "Cancel", onClick = { pendingArrUiCommand.value = null }, kind = NzbButtonKind.SECONDARY)
    },
    title = { Text("Confirm action") },
    text = { ArrCommandDialogContent(command) { pendingArrUiCommand.value = it } },
  )
}
