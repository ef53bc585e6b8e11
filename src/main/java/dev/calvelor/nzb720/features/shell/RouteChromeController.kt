/*
 * Lets several owners, keyed by token, publish route chrome and register refresh callbacks, while
 * only the active owner's visual reaches the visual flow. requestRefresh runs the active owner's
 * callback and records a claim; that owner's later updateVisual calls release the claim and
 * announce completion on a return to IDLE. Every state change happens under the instance lock.
 */
package dev.calvelor.nzb720.features.shell

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

internal class RouteChromeController {
  private var activeOwner: String? = null
  private var claimedRefresh: RefreshClaim? = null

  private val mutableVisual =
    MutableStateFlow(RouteChromeVisual.empty)
  /**
   * No replay and one buffer slot: an announcement with no collector is dropped, and tryEmit drops
   * one that finds the slot still full.
   */
  private val mutableCompletionAnnouncements =
    MutableSharedFlow<String>(
      replay = 0,
      extraBufferCapacity = 1,
    )
  private val registrations =
    mutableMapOf<String, Registration>()

  /** Each owner's last published visual, kept so one that published before its activation shows. */
  private val publishedVisuals =
    mutableMapOf<String, RouteChromeVisual>()

  val visual: StateFlow<RouteChromeVisual> =
    mutableVisual.asStateFlow()

  val completionAnnouncements: SharedFlow<String> =
    mutableCompletionAnnouncements.asSharedFlow()

  /**
   * Gives a non-active owner the empty visual, so an inactive route renders no chrome even if it
   * observed some; a null token matches a null active owner.
   */
  @Synchronized
  fun visualFor(
    ownerToken: String?,
    observed: RouteChromeVisual,
  ): RouteChromeVisual =
    if (ownerToken == activeOwner) {
      observed
    } else {
      RouteChromeVisual.empty
    }

  @Synchronized
  fun activate(ownerToken: String?) {
    // Re-activating the current owner leaves its visual and any claim untouched.
    if (activeOwner == ownerToken) return
    activeOwner = ownerToken
    // Switching owner shows what the new owner last published (blank if nothing yet), and drops a
    // claim held by the previous owner.
    mutableVisual.value = ownerToken?.let(publishedVisuals::get) ?: RouteChromeVisual.empty
    if (claimedRefresh?.ownerToken != ownerToken) {
      claimedRefresh = null
    }
  }

  @Synchronized
  fun registerRefresh(
    ownerToken: String,
    refreshKey: String?,
    onRefresh: (() -> Unit)?,
  ) {
    registrations[ownerToken] = Registration(
      refreshKey = refreshKey,
      onRefresh = onRefresh,
    )
  }

  @Synchronized
  fun updateVisual(
    ownerToken: String,
    visual: RouteChromeVisual,
  ) {
    publishedVisuals[ownerToken] = visual
    // Inactive owners only store their visual; it shows once activate selects them.
    if (ownerToken != activeOwner) {
      return
    }
    val refresh = visual.refresh
    val claim = claimedRefresh
    // A claimed refresh that leaves RUNNING releases the claim; landing in IDLE announces completion.
    if (
      claim != null &&
      claim.ownerToken == ownerToken
    ) {
      // A changed or removed refresh key means a different refresh, so the claim is dropped
      // without an announcement.
      if (claim.refreshKey != refresh?.key) {
        claimedRefresh = null
      } else if (
        refresh.phase == RouteRefreshPhase.RUNNING
      ) {
        mutableVisual.value = visual
        return
      } else {
        claimedRefresh = null
        if (refresh.phase == RouteRefreshPhase.IDLE) {
          // For subject "downloads" this emits "Downloads refreshed"; ERROR and other phases
          // release the claim silently.
          mutableCompletionAnnouncements.tryEmit(
            "${claim.subject.replaceFirstChar { it.uppercase() }} refreshed",
          )
        }
      }
    }
    mutableVisual.value = visual
  }

  @Synchronized
  fun clear(ownerToken: String) {
    registrations.remove(ownerToken)
    publishedVisuals.remove(ownerToken)
    if (claimedRefresh?.ownerToken == ownerToken) {
      claimedRefresh = null
    }
    // Clearing the active owner blanks the visual but keeps activeOwner set, so later updates from
    // the same token show again.
    if (activeOwner == ownerToken) {
      mutableVisual.value = RouteChromeVisual.empty
    }
  }

  /**
   * Returns true only when a callback ran without throwing; it returns false when no owner is
   * active, the shown refresh is disabled or RUNNING, the registered key differs, no callback
   * exists, or the same claim is already held.
   */
  fun requestRefresh(): Boolean {
    val callback = synchronized(this) {
      val owner = activeOwner
        ?: return false
      val refresh = mutableVisual.value.refresh
        ?: return false
      val registration = registrations[owner]
        ?: return false
      if (
        !refresh.enabled ||
        refresh.phase == RouteRefreshPhase.RUNNING
      ) {
        return false
      }
      if (registration.refreshKey != refresh.key) {
        return false
      }
      val onRefresh = registration.onRefresh
        ?: return false
      val claim = RefreshClaim(
        ownerToken = owner,
        refreshKey = refresh.key,
        subject = refresh.subject,
      )
      if (claimedRefresh == claim) {
        return false
      }
      claimedRefresh = claim
      // Shows RUNNING and disables the control before the callback runs, so a second request is
      // refused by the phase check.
      mutableVisual.value = mutableVisual.value.copy(
        refresh = refresh.copy(
          phase = RouteRefreshPhase.RUNNING,
          enabled = false,
          disabledReason = "Refresh in progress",
        ),
      )
      onRefresh
    }
    // The callback is invoked after the lock is released, so the lock isn't held while it runs.
    return try {
      callback()
      true
    } catch (_: Exception) {
      // A throwing callback frees the claim and turns the shown refresh to ERROR, enabled again so
      // it can be retried.
      synchronized(this) {
        claimedRefresh = null
        val refresh = mutableVisual.value.refresh
        if (refresh != null) {
          mutableVisual.value = mutableVisual.value.copy(
            refresh = refresh.copy(
              phase = RouteRefreshPhase.ERROR,
              enabled = true,
              disabledReason = null,
            ),
          )
        }
      }
      false
    }
  }

  private data class Registration(
    val refreshKey: String?,
    val onRefresh: (() -> Unit)?,
  )

  /**
   * Data-class equality lets requestRefresh detect a repeat of the held claim.
   */
  private data class RefreshClaim(
    val ownerToken: String,
    val refreshKey: String,
    val subject: String,
  )
}
