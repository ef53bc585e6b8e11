/*
 * Converts one Unraid status JSON object into a flat list of entity snapshots: a single host
 * entry, then optional array, pool, parity and physical disk entries, UPS devices, Docker
 * containers and virtual machines. Every child entry names the fixed remote id "host" as its
 * parent, and all entries go through the private snapshot helper, which stamps them with the
 * mapper's serviceId and its one `now` time. Payloads are insertion-ordered maps filled by the
 * putText, putScalar and putFlag helpers. Order inside map matters, because the physical-disk
 * duplicate check reads entries added earlier in the same list.
 */
package dev.calvelor.nzb720.service.ecosystem.arr

import dev.calvelor.nzb720.core.model.EntitySnapshot
import dev.calvelor.nzb720.core.model.EntityValue
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.RemoteId
import dev.calvelor.nzb720.core.model.ServiceId
import java.time.Instant

/**
 * One instance fixes both the service and the observation time, so every list it returns carries
 * the same updatedAt.
 */
internal class UnraidSnapshotMapper(
    private val serviceId: ServiceId,
    private val now: Instant,
) {
    /**
     * The host entry is added unconditionally, so the result is never empty and the host is always
     * its first element.
     */
    fun map(data: ArrJson.Object, features: UnraidFeatures): List<EntitySnapshot> = buildList {
        val info = data.objectField("info")
        val osInfo = info?.objectField("os")
        val versionInfo = info?.objectField("versions")?.objectField("core")
        val array = data.objectField("array")
        // A missing os section or hostname still yields a titled host.
        val hostName = osInfo?.text("hostname") ?: "Unraid server"
        val hostPayload = linkedMapOf<String, EntityValue>("title" to EntityValue.Text(hostName))
        hostPayload.putText("resourceType", "system")
        // The core Unraid version wins, and the OS release is used only when it is absent.
        hostPayload.putText("osVersion", versionInfo?.text("unraid") ?: osInfo?.text("release"))
        hostPayload.putText("apiVersion", versionInfo?.text("api"))
        hostPayload.putText("uptime", osInfo?.text("uptime"))
        hostPayload.putText("arrayState", array?.text("state"))
        // Storage figures appear only when the nested capacity.kilobytes object exists; the raw
        // JSON scalars are stored as given, with no unit conversion.
        array?.objectField("capacity")?.objectField("kilobytes")?.let { kilobytes ->
            hostPayload.putScalar("storageFreeKb", kilobytes.fields["free"])
            hostPayload.putScalar("storageUsedKb", kilobytes.fields["used"])
            hostPayload.putScalar("storageTotalKb", kilobytes.fields["total"])
        }
        add(
            snapshot(
                kind = ItemKind.HOST,
                id = RemoteId("host"),
                parent = null,
                state = array?.text("state") ?: "online",
                payload = hostPayload,
            ),
        )

        // The three prefixes keep ids in separate namespaces, so a device id "sdb" in both the
        // disks and caches lists becomes "disk:sdb" and "pool:sdb" without colliding.
        if (features.arrayHealth) {
            addDiskSnapshots(array, "disks", "Array disk", "disk")
            addDiskSnapshots(array, "caches", "Pool device", "pool")
            addDiskSnapshots(array, "parities", "Parity disk", "parity")
        }

        // This block must stay after the array block, since the check below only sees entries
        // already in the list.
        if (features.diskHealth) {
            data.objects("disks").forEach { disk ->
                val id = disk.text("id", "device", "name") ?: return@forEach
                // Skip disks already reported as array disks.
                if (none { it.ref.remoteId.value == "disk:$id" }) {
                    add(diskSnapshot(disk, fallbackTitle = "Physical disk", prefix = "physical", id = id))
                }
            }
        }

        // UPS entries use the host kind with an "ups:" prefixed id, and entries lacking both id
        // and name are skipped.
        data.objects("upsDevices").forEach { ups ->
            val id = ups.text("id", "name") ?: return@forEach
            val battery = ups.objectField("battery")
            val power = ups.objectField("power")
            val upsPayload = linkedMapOf<String, EntityValue>(
                "title" to EntityValue.Text(ups.text("name", "model") ?: "UPS"),
            )
            upsPayload.putText("resourceType", "ups")
            upsPayload.putText("model", ups.text("model"))
            upsPayload.putText("health", battery?.text("health"))
            upsPayload.putScalar("batteryChargePercent", battery?.fields?.get("chargeLevel"))
            upsPayload.putScalar("estimatedRuntimeSeconds", battery?.fields?.get("estimatedRuntime"))
            upsPayload.putScalar("loadPercent", power?.fields?.get("loadPercentage"))
            upsPayload.putScalar("inputVoltage", power?.fields?.get("inputVoltage"))
            upsPayload.putScalar("outputVoltage", power?.fields?.get("outputVoltage"))
            upsPayload.putScalar("currentPowerWatts", power?.fields?.get("currentPower"))
            add(
                snapshot(
                    kind = ItemKind.HOST,
                    id = RemoteId("ups:$id"),
                    parent = RemoteId("host"),
                    state = ups.text("status") ?: "unknown",
                    payload = upsPayload,
                ),
            )
        }

        // Keys are lowercased container names, entries without a name are dropped, and for
        // duplicate names toMap keeps the last status.
        val updateStatuses = data.objectField("docker")?.objects("containerUpdateStatuses")
            .orEmpty()
            .mapNotNull { status -> status.text("name")?.lowercase()?.let { it to status.text("updateStatus") } }
            .toMap()
        data.dockerContainers().forEach { container ->
            val id = container.text("id") ?: return@forEach
            // A container with no names falls back to its id, which then also serves as the
            // update-status lookup key.
            val name = container.firstArrayText("names") ?: id
            val containerPayload = linkedMapOf<String, EntityValue>("title" to EntityValue.Text(name.safeLabel()))
            containerPayload.putText("resourceType", "docker")
            containerPayload.putText("detail", container.text("status"))
            val image = container.text("image")
            containerPayload.putText("image", image?.let(String::safeLabel))
            containerPayload.putFlag("autoStart", container.flag("autoStart"))
            containerPayload.putScalar("sizeRootFs", container.fields["sizeRootFs"])
            containerPayload.putScalar("sizeWritable", container.fields["sizeRw"])
            containerPayload.putScalar("sizeLog", container.fields["sizeLog"])
            // Lowercasing on both sides lets "Plex" match an update status reported for "plex".
            containerPayload.putText("updateStatus", updateStatuses[name.lowercase()])
            add(
                snapshot(
                    kind = ItemKind.CONTAINER,
                    id = RemoteId(id),
                    parent = RemoteId("host"),
                    state = container.text("state") ?: "unknown",
                    payload = containerPayload,
                ),
            )
        }

        // A missing vms section or domains list produces no VM entries.
        data.objectField("vms")?.objects("domains").orEmpty().forEach { vm ->
            val id = vm.text("id") ?: return@forEach
            val name = vm.text("name")
            val vmPayload = linkedMapOf<String, EntityValue>(
                "title" to EntityValue.Text((name?.let(String::safeLabel)) ?: id.safeLabel()),
            )
            vmPayload.putText("resourceType", "vm")
            add(
                snapshot(
                    kind = ItemKind.VIRTUAL_MACHINE,
                    id = RemoteId(id),
                    parent = RemoteId("host"),
                    state = vm.text("state") ?: "unknown",
                    payload = vmPayload,
                ),
            )
        }
    }

    /**
     * Written as a list extension so it can add directly into the list being built by map; a null
     * array or missing key adds nothing.
     */
    private fun MutableList<EntitySnapshot>.addDiskSnapshots(
        array: ArrJson.Object?,
        key: String,
        label: String,
        prefix: String,
    ) {
        array?.objects(key).orEmpty().forEach { disk ->
            val id = disk.text("id", "device", "name") ?: return@forEach
            add(diskSnapshot(disk, label, prefix, id))
        }
    }

    /**
     * Builds one disk entry whose id is "prefix:id", shared by the array groups and physical
     * disks.
     */
    private fun diskSnapshot(
        disk: ArrJson.Object,
        fallbackTitle: String,
        prefix: String,
        id: String,
    ): EntitySnapshot {
        val payload = linkedMapOf<String, EntityValue>(
            "title" to EntityValue.Text(disk.text("name", "device")?.let(String::safeLabel) ?: fallbackTitle),
        )
        payload.putText("resourceType", prefix)
        payload.putText("device", disk.text("device")?.let(String::safeLabel))
        // The same status-then-smartStatus chain feeds both this health field and the entry's
        // state, so the two always agree.
        payload.putText("health", disk.text("status", "smartStatus"))
        payload.putText("fileSystem", disk.text("fsType"))
        // The first key present wins, so "temp" shadows "temperature"; likewise "fsSize" shadows
        // "size" below.
        payload.putScalar("temperatureC", disk.fields["temp"] ?: disk.fields["temperature"])
        payload.putScalar("errors", disk.fields["numErrors"])
        payload.putScalar("sizeKb", disk.fields["fsSize"] ?: disk.fields["size"])
        payload.putScalar("freeKb", disk.fields["fsFree"])
        payload.putScalar("usedKb", disk.fields["fsUsed"])
        payload.putFlag("spinning", disk.flag("isSpinning"))
        return snapshot(
            kind = ItemKind.HOST,
            id = RemoteId("$prefix:$id"),
            parent = RemoteId("host"),
            state = disk.text("status", "smartStatus") ?: "unknown",
            payload = payload,
        )
    }

    /**
     * Every snapshot shares the same serviceId and observation time, so one map call yields a
     * consistent batch; the parent is stored both in the ref and as parentId.
     */
    private fun snapshot(
        kind: ItemKind,
        id: RemoteId,
        parent: RemoteId?,
        state: String,
        payload: Map<String, EntityValue>,
    ): EntitySnapshot = EntitySnapshot(
        ref = ItemRef(serviceId, kind, id, parent),
        parentId = parent,
        sortTime = null,
        coarseState = state,
        payload = payload,
        etag = null,
        updatedAt = now,
    )
}
