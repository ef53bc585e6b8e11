# Stand-in (not the real product) for the Unraid API's GraphQL endpoint (POST /graphql, x-api-key),
# written from service/ecosystem/arr's UnraidAdapter: it answers the adapter's named operations
# (Nzb720Status, Nzb720Schema, Nzb720Inventory, Docker/VM actions, logs) by name, not by parsing GraphQL.
import re
from common import KEY, iso, jsonr, run

PORT = 14080
CONTAINERS = [dict(id=f"ct{i}", names=[f"/{n}"], state=s, status=st, image=img, created=1700000000 + i, autoStart=True, sizeRootFs=sz << 20, sizeRw=i << 20, sizeLog=1 << 20)
              for i, (n, s, st, img, sz) in enumerate([("plex", "RUNNING", "Up 3 days", "plexinc/pms-docker:latest", 400),
                                                        ("radarr", "RUNNING", "Up 3 days", "linuxserver/radarr:latest", 200),
                                                        ("sabnzbd", "EXITED", "Exited (0) 2 hours ago", "linuxserver/sabnzbd:latest", 150)], 1)]
UPDATES = {"plex": "UPDATE_AVAILABLE", "radarr": "UP_TO_DATE", "sabnzbd": "UP_TO_DATE"}
VMS = [dict(id="vm-ha", name="HomeAssistant", state="RUNNING"), dict(id="vm-win", name="Windows11", state="SHUTOFF")]
DOCKER_OPS = {"start": ("RUNNING", "Up Less than a second"), "stop": ("EXITED", "Exited (0) just now"), "restart": ("RUNNING", "Up Less than a second"),
              "pause": ("PAUSED", "Up (Paused)"), "unpause": ("RUNNING", "Up"), "updateContainer": (None, None)}
VM_OPS = {"start": "RUNNING", "stop": "SHUTOFF", "pause": "PAUSED", "resume": "RUNNING", "forceStop": "SHUTOFF", "reboot": "RUNNING", "reset": "RUNNING"}
DISK = dict(status="DISK_OK", temp=34, numErrors=0, fsSize=4000000000, fsFree=1500000000, fsUsed=2500000000, type="DATA", fsType="xfs", isSpinning=True)
LOGS = {"/var/log/syslog": "Dec 14 03:00:01 tower crond: job started\nDec 14 03:05:12 tower kernel: eth0 link up\n",
        "/var/log/docker.log": "level=info msg=\"container plex started\"\n"}


def fields(names):
    return {"fields": [{"name": n} for n in names]}


def handle(r):
    if (r.header("X-Api-Key") or r.header("x-api-key")) != KEY:
        return jsonr({"errors": [{"message": "Invalid API key"}]}, 401)
    if r.path != "/graphql" or r.method != "POST":
        return jsonr({"errors": [{"message": "Not found"}]}, 404)
    q = (r.json or {}).get("query", "")
    op = (re.search(r"(?:query|mutation)\s+(\w+)", q) or [None, ""])[1]
    arg = (re.search(r'id:\s*"([^"]*)"', q) or [None, ""])[1]
    info = {"os": {"hostname": "tower", "release": "7.1.2", "uptime": iso(-3)}, "versions": {"core": {"api": "4.9.0", "unraid": "7.1.2"}}}
    if op == "Nzb720Status":
        return jsonr({"data": {"info": info}})
    if op == "Nzb720Schema":
        return jsonr({"data": {"queryRoot": fields(["info", "array", "disks", "upsDevices", "docker", "vms", "logFiles", "logFile"]),
                               "mutationRoot": fields(["docker", "vm", "refreshDockerDigests"]),
                               "dockerType": fields(["containers", "containerUpdateStatuses", "logs"]),
                               "dockerMutations": fields(list(DOCKER_OPS) + ["updateAllContainers"]), "vmMutations": fields(list(VM_OPS))}})
    if op == "Nzb720Inventory":
        data = {"info": info}
        if "array {" in q:
            data["array"] = {"state": "STARTED", "capacity": {"kilobytes": {"free": "3000000000", "used": "5000000000", "total": "8000000000"}},
                             "disks": [dict(DISK, id=f"d{i}", name=f"disk{i}", device=f"sd{c}") for i, c in ((1, "b"), (2, "c"))],
                             "caches": [dict(DISK, id="c1", name="cache", device="nvme0n1", type="CACHE", fsType="btrfs", isSpinning=False)],
                             "parities": [dict(id="p1", name="parity", device="sda", status="DISK_OK", temp=33, numErrors=0, size=4000000000, type="PARITY", isSpinning=True)]}
        if "disks {" in q.replace("array {", ""):
            data["disks"] = [dict(id=f"phys{c}", name=f"WDC-{c}", device=f"sd{c}", size=4000787030016, smartStatus="OK", temperature=34, isSpinning=True) for c in "abc"]
        if "upsDevices" in q:
            data["upsDevices"] = [dict(id="ups1", name="APC Back-UPS", model="BX1500M", status="ONLINE", battery={"chargeLevel": 100, "estimatedRuntime": 3600, "health": "GOOD"},
                                       power={"inputVoltage": 230, "outputVoltage": 230, "loadPercentage": 18, "nominalPower": 900, "currentPower": 160})]
        if "docker {" in q:
            data["docker"] = {"containers": CONTAINERS, "containerUpdateStatuses": [{"name": f"/{k}", "updateStatus": v} for k, v in UPDATES.items()]}
        if "vms {" in q:
            data["vms"] = {"domains": VMS}
        return jsonr({"data": data})
    if op == "Nzb720DockerAction":
        name = next(n for n in DOCKER_OPS if re.search(r"\{\s*%s\(" % n, q))
        c = next((c for c in CONTAINERS if c["id"] == arg), None)
        if not c:
            return jsonr({"errors": [{"message": f"Container {arg} not found"}], "data": None})
        if name == "updateContainer":
            UPDATES[c["names"][0][1:]] = "UP_TO_DATE"
        else:
            c["state"], c["status"] = DOCKER_OPS[name]
        return jsonr({"data": {"docker": {name: {"id": c["id"]}}}})
    if op == "Nzb720DockerUpdateAll":
        UPDATES.update({k: "UP_TO_DATE" for k in UPDATES})
        return jsonr({"data": {"docker": {"updateAllContainers": [{"id": c["id"]} for c in CONTAINERS]}}})
    if op == "Nzb720DockerCheckUpdates":
        return jsonr({"data": {"refreshDockerDigests": True}})
    if op == "Nzb720VmAction":
        name = next(n for n in VM_OPS if re.search(r"\{\s*%s\(" % n, q))
        v = next((v for v in VMS if v["id"] == arg), None)
        if not v:
            return jsonr({"errors": [{"message": f"VM {arg} not found"}], "data": None})
        v["state"] = VM_OPS[name]
        return jsonr({"data": {"vm": {name: True}}})
    if op == "Nzb720DockerLogs":
        c = next((c for c in CONTAINERS if c["id"] == arg), None)
        lines = [{"timestamp": iso(-i / 24), "message": f"{c['names'][0][1:]}: {m}"} for i, m in enumerate(["started", "healthy", c["status"]])] if c else []
        return jsonr({"data": {"docker": {"logs": {"lines": lines}}}})
    if op == "Nzb720HostLogFiles":
        return jsonr({"data": {"logFiles": [{"name": p.rsplit("/", 1)[1], "path": p, "size": len(t), "modifiedAt": iso()} for p, t in LOGS.items()]}})
    if op == "Nzb720HostLog":
        path = (re.search(r'path:\s*"([^"]*)"', q) or [None, ""])[1]
        return jsonr({"data": {"logFile": {"content": LOGS.get(path, "")}}})
    return jsonr({"errors": [{"message": f"Unknown operation {op}"}], "data": None})


if __name__ == "__main__":
    run([(handle, PORT)])
