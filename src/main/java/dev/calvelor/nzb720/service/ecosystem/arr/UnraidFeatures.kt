/*
 * Holds the schema field and mutation names found on an Unraid server and turns them into
 * capability flags. Instances come from `fromSchema`, which reads each name set through
 * `typeFields`, or from `identityOnly`, which marks the schema as not negotiated and knows only
 * "info". The computed properties test those sets for single names, and `capabilities` maps them
 * to keyed `Capability` records. `dockerOnly` narrows a set of features so that only the
 * Docker-related capabilities stay on.
 */
package dev.calvelor.nzb720.service.ecosystem.arr

import dev.calvelor.nzb720.core.model.Capability

internal data class UnraidFeatures(
    val schemaNegotiated: Boolean,
    val queryFields: Set<String>,
    val rootMutations: Set<String>,
    val dockerFields: Set<String>,
    val dockerMutations: Set<String>,
    val vmMutations: Set<String>,
) {
    val arrayHealth: Boolean get() = "array" in queryFields
    val diskHealth: Boolean get() = "disks" in queryFields
    val upsHealth: Boolean get() = "upsDevices" in queryFields
    /**
     * Both the root "docker" field and its "containers" field are needed, so queryFields
     * {"docker"} with empty dockerFields gives false.
     */
    val dockerInventory: Boolean get() = "docker" in queryFields && "containers" in dockerFields
    val dockerUpdateStatus: Boolean get() = "containerUpdateStatuses" in dockerFields
    /**
     * Depends on the inventory flag, so a "logs" field with no container listing still gives
     * false.
     */
    val dockerLogs: Boolean get() = dockerInventory && "logs" in dockerFields
    val vmInventory: Boolean get() = "vms" in queryFields
    /**
     * Host logs need both "logFiles" and "logFile" in the query fields.
     */
    val hostLogs: Boolean get() = "logFiles" in queryFields && "logFile" in queryFields
    val searchableLogs: Boolean get() = dockerLogs || hostLogs

    /**
     * Keeps dockerFields, dockerMutations and schemaNegotiated. Because array, disk, UPS, VM and
     * host-log flags become false, and "refreshDockerDigests" lives in rootMutations, docker
     * check-updates also turns unavailable.
     */
    fun dockerOnly(): UnraidFeatures = copy(
        queryFields = queryFields.intersect(setOf("info", "docker")),
        rootMutations = emptySet(),
        vmMutations = emptySet(),
    )

    /**
     * apiVersion is only placed in the shared unavailability message.
     */
    fun capabilities(apiVersion: String): Set<Capability> {
        val unavailable =
            "Not exposed by the connected Unraid API $apiVersion schema or installed plugin"
        // Unlike the other entries, its explanation is set whether or not the schema was
        // negotiated.
        val contractSchema = Capability(
            key = "contract.schema",
            available = schemaNegotiated,
            explanation = "unraid-graphql-api-v4",
        )
        // All three are needed: with "start" and "stop" but no "restart", the per-action start and
        // stop flags are true while this is false.
        val dockerControl = setOf("start", "stop", "restart").all { it in dockerMutations }
        val vmControl = setOf("start", "stop").all { it in vmMutations }
        // "system" and "unraid.system.health" are always available; storage health needs array or
        // disks; docker resume checks the "unpause" mutation.
        return setOf(
            contractSchema,
            capability(unavailable, "system", true),
            capability(unavailable, "array", arrayHealth),
            capability(unavailable, "docker", dockerInventory),
            capability(unavailable, "vm", vmInventory),
            capability(unavailable, "unraid.system.health", true),
            capability(unavailable, "unraid.array.health", arrayHealth),
            capability(unavailable, "unraid.storage.health", arrayHealth || diskHealth),
            capability(unavailable, "unraid.ups.health", upsHealth),
            capability(unavailable, "unraid.docker.control", dockerControl),
            capability(unavailable, "unraid.docker.start", "start" in dockerMutations),
            capability(unavailable, "unraid.docker.stop", "stop" in dockerMutations),
            capability(unavailable, "unraid.docker.restart", "restart" in dockerMutations),
            capability(unavailable, "unraid.docker.pause", "pause" in dockerMutations),
            capability(unavailable, "unraid.docker.resume", "unpause" in dockerMutations),
            capability(unavailable, "unraid.docker.update", "updateContainer" in dockerMutations),
            capability(
                unavailable,
                "unraid.docker.update-all",
                "updateAllContainers" in dockerMutations,
            ),
            capability(
                unavailable,
                "unraid.docker.check-updates",
                "refreshDockerDigests" in rootMutations,
            ),
            capability(unavailable, "unraid.docker.logs", dockerLogs),
            capability(unavailable, "unraid.vm.control", vmControl),
            capability(unavailable, "unraid.vm.start", "start" in vmMutations),
            capability(unavailable, "unraid.vm.stop", "stop" in vmMutations),
            capability(unavailable, "unraid.vm.pause", "pause" in vmMutations),
            capability(unavailable, "unraid.vm.resume", "resume" in vmMutations),
            capability(unavailable, "unraid.vm.force-stop", "forceStop" in vmMutations),
            capability(unavailable, "unraid.vm.reboot", "reboot" in vmMutations),
            capability(unavailable, "unraid.vm.reset", "reset" in vmMutations),
            capability(unavailable, "unraid.logs.host", hostLogs),
            capability(unavailable, "unraid.logs.search", searchableLogs),
        )
    }

    companion object {
        /**
         * Every derived flag is false here, so `capabilities` reports only the two system entries
         * as available.
         */
        fun identityOnly(): UnraidFeatures = UnraidFeatures(
            schemaNegotiated = false,
            queryFields = setOf("info"),
            rootMutations = emptySet(),
            dockerFields = emptySet(),
            dockerMutations = emptySet(),
            vmMutations = emptySet(),
        )

        /**
         * The only path that sets schemaNegotiated to true.
         */
        fun fromSchema(data: ArrJson.Object): UnraidFeatures = UnraidFeatures(
            schemaNegotiated = true,
            queryFields = data.typeFields("queryRoot"),
            rootMutations = data.typeFields("mutationRoot"),
            dockerFields = data.typeFields("dockerType"),
            dockerMutations = data.typeFields("dockerMutations"),
            vmMutations = data.typeFields("vmMutations"),
        )
    }

    // The reason is only attached when the capability is unavailable.
    private fun capability(
        unavailable: String,
        key: String,
        available: Boolean,
    ): Capability = Capability(
        key = key,
        available = available,
        explanation = unavailable.takeUnless { available },
    )
}
