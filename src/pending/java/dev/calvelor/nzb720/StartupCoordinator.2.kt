package dev.calvelor.nzb720

import java.util.Base64

fun StartupMachine.toStartupState(): StartupState = if (!inputsLoaded) StartupState.Loading
else if (designTheme == null) StartupState.RequireDesign
else if (appUnlockRequired) StartupState.RequireAppUnlock(appUnlockMessage)
else if (!shellReady) StartupState.AwaitingShell
else StartupState.Ready(readyGeneration)

fun StartupMachine.toMaintenanceState(): StartupMaintenanceState = when (migrationPhase) {
    StartupMigrationPhase.NOT_STARTED -> StartupMaintenanceState.NotStarted
    StartupMigrationPhase.RUNNING -> StartupMaintenanceState.Running
    StartupMigrationPhase.COMPLETE -> StartupMaintenanceState.Complete
    StartupMigrationPhase.AUTHORIZATION_REQUIRED -> StartupMaintenanceState.AuthorizationRequired(
        migrationServiceId.orEmpty(), migrationMessage ?: "Unlock once to migrate this saved credential."
    )
    StartupMigrationPhase.REENTRY_REQUIRED -> StartupMaintenanceState.ReentryRequired(
        migrationMessage ?: "A saved credential needs to be re-entered."
    )
    StartupMigrationPhase.RECOVERY -> StartupMaintenanceState.Recovery(
        migrationMessage ?: "Startup maintenance could not finish safely.", migrationRetryable
    )
}

fun reduceStartup(current: StartupMachine, event: StartupEvent): StartupTransition {
    if (event is StartupEvent.AuthorizationResolved && current.authorizationQueue.firstOrNull()?.requestId != event.response.requestId) {
        return StartupTransition(current)
    }

    val direct = when (event) {
        is StartupEvent.InputsChanged -> StartupTransition(current.copy(
            inputsLoaded = true,
            designTheme = event.designTheme,
            appUnlockRequired = event.appUnlockRequired,
            appUnlockMessage = if (event.appUnlockRequired) current.appUnlockMessage else null,
            shellReady = if (event.appUnlockRequired) false else current.shellReady,
            readyEffectActive = if (event.appUnlockRequired) false else current.readyEffectActive,
            authorizationQueue = current.authorizationQueue.filterNot {
                it is AuthorizationRequest.AppUnlock && !event.appUnlockRequired
            }
        ))

        is StartupEvent.ForegroundResumed -> StartupTransition(current.copy(
            foreground = true,
            appUnlockRequired = event.appUnlockRequired,
            appUnlockMessage = if (event.appUnlockRequired) current.appUnlockMessage else null,
            shellReady = if (event.appUnlockRequired) false else current.shellReady,
            readyEffectActive = if (event.appUnlockRequired) false else current.readyEffectActive
        ))
        StartupEvent.Backgrounded -> StartupTransition(current.copy(
            foreground = false,
            readyEffectActive = false
        ))

        is StartupEvent.MigrationCompleted -> when (val outcome = event.outcome) {
            StartupMigrationOutcome.Complete -> StartupTransition(current.copy(
                migrationPhase = StartupMigrationPhase.COMPLETE,
                migrationServiceId = null,
                migrationMessage = null
            ))
            is StartupMigrationOutcome.AuthorizationRequired -> StartupTransition(current.copy(
                migrationPhase = StartupMigrationPhase.AUTHORIZATION_REQUIRED,
                migrationServiceId = outcome.serviceId,
                migrationMessage = outcome.safeMessage
            ))
            is StartupMigrationOutcome.ReentryRequired -> StartupTransition(current.copy(
                migrationPhase = StartupMigrationPhase.REENTRY_REQUIRED,
                migrationMessage = outcome.safeMessage
            ))
            is StartupMigrationOutcome.RecoveryRequired -> StartupTransition(current.copy(
                migrationPhase = StartupMigrationPhase.RECOVERY,
                migrationMessage = outcome.safeMessage,
                migrationRetryable = outcome.retryable
            ))
        }
        StartupEvent.RetryMigration -> {
            if (current.migrationPhase in setOf(
                    StartupMigrationPhase.AUTHORIZATION_REQUIRED,
                    StartupMigrationPhase.REENTRY_REQUIRED,
                    StartupMigrationPhase.RECOVERY
                ) && current.authorizationQueue.none { it is AuthorizationRequest.LegacyCredentialMigration }
            ) {
                return advanceStartup(StartupTransition(current.copy(
                    migrationPhase = StartupMigrationPhase.NOT_STARTED,
                    migrationMessage = null,
                    migrationServiceId = null
                )))
            }
            StartupTransition(current)
        }
        StartupEvent.DeferMigrationReentry -> {
            if (current.migrationPhase == StartupMigrationPhase.REENTRY_REQUIRED) {
                StartupTransition(current.copy(
                    migrationPhase = StartupMigrationPhase.COMPLETE,
                    migrationServiceId = null,
                    migrationMessage = null
                ))
            } else StartupTransition(current)
        }

        StartupEvent.ShellReady -> {
            if (current.shellReady) StartupTransition(current) else StartupTransition(current.copy(
                shellReady = true,
                readyGeneration = current.readyGeneration + 1L
            ), listOf(StartupEffect.FlushNavigation))
        }

        is StartupEvent.AuthorizationQueued -> {
            if (current.authorizationQueue.any { it.semanticKey() == event.request.semanticKey() }) {
                StartupTransition(current)
            } else StartupTransition(current.copy(authorizationQueue = current.authorizationQueue + event.request))
        }
        is StartupEvent.AuthorizationResolved -> resolveAuthorization(current, event.response)
        StartupEvent.ExplicitLock -> StartupTransition(
            current.copy(
                shellReady = false,
                readyEffectActive = false,
                appUnlockRequired = true,
                appUnlockMessage = null
            )
        )
    }
    return advanceStartup(direct)
}

private fun resolveAuthorization(current: StartupMachine, response: AuthorizationResponse): StartupTransition {
    val active = current.authorizationQueue.firstOrNull()
    if (active == null || active.requestId != response.requestId) return StartupTransition(current)
    var next = current.copy(authorizationQueue = current.authorizationQueue.drop(1))
    next = when (active) {
        is AuthorizationRequest.AppUnlock -> if (response.outcome == AuthorizationOutcome.GRANTED) {
            next.copy(appUnlockRequired = false, appUnlockMessage = null)
        } else next.copy(appUnlockRequired = true, appUnlockMessage = response.outcome.safeFailureMessage())
        is AuthorizationRequest.LegacyCredentialMigration -> if (response.outcome == AuthorizationOutcome.GRANTED) {
            next.copy(migrationPhase = StartupMigrationPhase.NOT_STARTED, migrationMessage = null)
        } else next.copy(
            migrationPhase = StartupMigrationPhase.AUTHORIZATION_REQUIRED,
            migrationServiceId = active.serviceId,
            migrationMessage = response.outcome.safeFailureMessage()
        )
        is AuthorizationRequest.SensitiveSettingsOperation -> next
    }
    return StartupTransition(next, listOf(StartupEffect.CompleteAuthorization(active, response.outcome)))
}

private fun advanceStartup(transition: StartupTransition): StartupTransition {
    var machine = transition.machine
    val effects = transition.effects.toMutableList()
    val eligibleForPrivateStartup = machine.inputsLoaded && machine.designTheme != null && !machine.appUnlockRequired

    if (eligibleForPrivateStartup && machine.shellReady && machine.migrationPhase == StartupMigrationPhase.NOT_STARTED) {
        machine = machine.copy(
            migrationPhase = StartupMigrationPhase.RUNNING
        )
        effects += StartupEffect.RunMigration
    }
    if (eligibleForPrivateStartup && machine.migrationPhase == StartupMigrationPhase.COMPLETE && machine.shellReady && machine.foreground && !machine.readyEffectActive) {
        machine = machine.copy(readyEffectActive = true)
        effects += StartupEffect.RunReadyEffects(machine.readyGeneration)
    }

    machine.authorizationQueue.firstOrNull()?.let { request ->
        if (canLaunch(machine, request)) effects += StartupEffect.LaunchAuthorization(request)
    }
    return StartupTransition(machine, effects.distinct())
}

private fun canLaunch(machine: StartupMachine, request: AuthorizationRequest): Boolean = machine.foreground && machine.inputsLoaded && machine.designTheme != null && when (request) {
    is AuthorizationRequest.AppUnlock -> machine.appUnlockRequired
    is AuthorizationRequest.LegacyCredentialMigration ->
        !machine.appUnlockRequired && machine.migrationPhase == StartupMigrationPhase.AUTHORIZATION_REQUIRED
    is AuthorizationRequest.SensitiveSettingsOperation -> !machine.appUnlockRequired && machine.shellReady
}

// Key used to avoid queueing the same authorization twice.
private fun AuthorizationRequest.semanticKey(): String = when (this) {
    is AuthorizationRequest.AppUnlock -> "app-unlock"
    is AuthorizationRequest.LegacyCredentialMigration -> "legacy:$serviceId"
    is AuthorizationRequest.SensitiveSettingsOperation -> "sensitive:$requestId"
}

private fun AuthorizationOutcome.safeFailureMessage(): String = when (this) {
    AuthorizationOutcome.GRANTED -> "Authentication complete."
    AuthorizationOutcome.DENIED -> "Authentication was denied. Try again when you’re ready."
    AuthorizationOutcome.CANCELLED -> "Authentication was cancelled. Try again when you’re ready."
    AuthorizationOutcome.UNAVAILABLE -> "Device credential confirmation is unavailable."
}

internal fun PendingNavigationRequest.isValid(): Boolean = when (this) {
    is PendingNavigationRequest.Search -> query.isNotBlank() && query == query.trim() &&
        query.length <= 200 && query.none(Char::isISOControl)
    is PendingNavigationRequest.Item -> DeepLinkParser.isValid(
        DeepLinkRoute.Item(service, kind, localServiceId, remoteId)
    )
}

internal fun encodeAuthorization(request: AuthorizationRequest): String = when (request) {
    is AuthorizationRequest.AppUnlock -> "app|${request.requestId}"
    is AuthorizationRequest.LegacyCredentialMigration -> "legacy|${request.requestId}|${encodeField(request.serviceId)}"
    is AuthorizationRequest.SensitiveSettingsOperation ->
        "sensitive|${request.requestId}|${encodeField(request.operationId)}"
}

internal fun decodeAuthorization(value: String): AuthorizationRequest? = runCatching {
    val parts = value.split('|')
    when (parts.firstOrNull()) {
        "app" -> parts.takeIf { it.size == 2 }?.let { AuthorizationRequest.AppUnlock(it[1]) }
        "legacy" -> parts.takeIf { it.size == 3 }?.let {
            AuthorizationRequest.LegacyCredentialMigration(it[1], decodeField(it[2]))
        }
        else -> null
    }
}.getOrNull()

internal fun encodeNavigation(delivery: PendingNavigationDelivery): String = when (val request = delivery.request) {
    is PendingNavigationRequest.Search -> "${delivery.deliveryId}|search|${encodeField(request.query)}"
    is PendingNavigationRequest.Item -> listOf(
        delivery.deliveryId.toString(), "item",
        encodeField(request.service), encodeField(request.kind),
        encodeField(request.localServiceId), encodeField(request.remoteId)
    ).joinToString("|")
}

internal fun decodeNavigation(value: String): PendingNavigationDelivery? = runCatching {
    val parts = value.split('|')
    val deliveryId = parts[0].toLong()
    val request = when (parts[1]) {
        "search" -> PendingNavigationRequest.Search(decodeField(parts[2]))
        "item" -> PendingNavigationRequest.Item(
            decodeField(parts[2]), decodeField(parts[3]), decodeField(parts[4]), decodeField(parts[5])
        )
        else -> error("Unknown navigation type")
    }
    PendingNavigationDelivery(deliveryId, request).takeIf { it.request.isValid() }
}.getOrNull()

private fun encodeField(value: String): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(value.toByteArray(Charsets.UTF_8))

private fun decodeField(value: String): String =
    String(Base64.getUrlDecoder().decode(value), Charsets.UTF_8)
