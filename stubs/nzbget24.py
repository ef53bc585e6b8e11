# Stand-in (not the real product) for NZBGet 24's JSON-RPC (/jsonrpc with Basic auth), written from
# service/download's NzbgetAdapter and NzbgetV24AppendSerializer: version, status, listgroups,
# listfiles, history, editqueue, append, appendurl, rate, pausedownload/resumedownload and config,
# with the queue and history in memory. Debian's nzbget (21) stays for the version-gate check.
import base64, re
from common import epoch, jsonr, run

PORT = 16791


def nzbget():
    st = {"paused": False, "rate": 0, "n": 0}
    queue, history = [], []

    def job(name, body=b"", cat="", prio=0, status="QUEUED"):
        st["n"] += 1
        files = re.findall(rb'subject="[^"]*?&quot;([^&]+)&quot;', body) or [name.encode()]
        size = sum(int(b) for b in re.findall(rb'bytes="(\d+)"', body)) or 100 << 20
        return dict(NZBID=st["n"], NZBName=name, Status=status, Category=cat, Priority=int(prio), FileSizeMB=size >> 20,
                    RemainingSizeMB=size >> 20, Files=[f.decode(errors="replace") for f in files])

    def append(name, content, cat, prio, top, paused):
        # NZBGet takes the name without its .nzb extension; a job added paused waits in the queue.
        j = job(re.sub(r"(?i)\.nzb$", "", name), base64.b64decode(content or b""), cat, prio, "PAUSED" if paused else "QUEUED")
        queue.insert(0, j) if top else queue.append(j)
        return j["NZBID"]

    def to_history(j, status):
        queue.remove(j)
        history.insert(0, dict(NZBID=j["NZBID"], Name=j["NZBName"], Status=status, Category=j["Category"], Priority=j["Priority"],
                               FileSize=j["FileSizeMB"] << 20, HistoryTime=epoch(), Files=j["Files"]))

    for name, status in (("Seeded.Done.Example", "SUCCESS/ALL"), ("Seeded.Failed.Example", "FAILURE/PAR")):
        append(name, "", "tv", 0, False, False)
        to_history(queue[-1], status)
    append("Seeded.Queue.Example", "", "movies", 0, False, False)
    append("Seeded.Paused.Example", "", "tv", 0, False, True)

    def edit(command, arg, ids):
        for i in ids:
            q = next((j for j in queue if j["NZBID"] == i), None)
            h = next((j for j in history if j["NZBID"] == i), None)
            if command.startswith("Group") and q is None or command.startswith("History") and h is None:
                return False
            if command in ("GroupPause", "GroupResume"):
                q["Status"] = "PAUSED" if command == "GroupPause" else "QUEUED"
            elif command == "GroupDelete":
                to_history(q, "DELETED/MANUAL")
            elif command == "GroupFinalDelete":
                queue.remove(q)
            elif command == "GroupSetName":
                q["NZBName"] = arg
            elif command == "GroupSetCategory":
                q["Category"] = arg
            elif command == "GroupSetPriority":
                q["Priority"] = int(arg or 0)
            elif command in ("GroupMoveTop", "GroupMoveBottom", "GroupMoveOffset"):
                at = queue.index(q)
                queue.remove(q)
                to = {"GroupMoveTop": 0, "GroupMoveBottom": len(queue)}.get(command, at + int(arg or 0))
                queue.insert(max(0, min(to, len(queue))), q)
            elif command == "HistoryDelete":
                history.remove(h)
            elif command in ("HistoryRedownload", "HistoryRetry"):
                history.remove(h)
                queue.append(dict(NZBID=h["NZBID"], NZBName=h["Name"], Status="QUEUED", Category=h["Category"], Priority=h["Priority"],
                                  FileSizeMB=h["FileSize"] >> 20, RemainingSizeMB=h["FileSize"] >> 20, Files=h["Files"]))
            else:
                return False
        return True

    def call(method, p):
        if method == "version":
            return "24.5"
        if method == "status":
            return {"DownloadRate": 0 if st["paused"] else 2 << 20, "DownloadLimit": st["rate"] * 1024, "DownloadPaused": st["paused"],
                    "RemainingSizeMB": sum(j["RemainingSizeMB"] for j in queue)}
        if method == "listgroups":
            return [{k: v for k, v in j.items() if k != "Files"} for j in queue]
        if method == "listfiles":
            j = next((j for j in queue if j["NZBID"] == int(p[2])), None)
            return [{"ID": n, "NZBID": j["NZBID"], "Filename": f} for n, f in enumerate(j["Files"], 1)] if j else []
        if method == "history":
            return [{k: v for k, v in h.items() if k != "Files"} for h in history]
        if method == "editqueue":
            return edit(p[0], p[1], [int(i) for i in p[2]])
        if method == "append":
            return append(p[0], p[1], p[2], p[3], p[4], p[5])
        if method == "appendurl":
            # The real server fetches the URL later; the job is named after it until then.
            return append(p[0] if p[0] else p[1].rsplit("/", 1)[-1].split("?")[0], "", p[2], p[3], p[4], p[5])
        if method == "rate":
            st["rate"] = int(p[0])
            return True
        if method in ("pausedownload", "resumedownload"):
            st["paused"] = method == "pausedownload"
            return True
        if method == "config":
            return [{"Name": "Category1.Name", "Value": "movies"}, {"Name": "Category2.Name", "Value": "tv"}]
        raise KeyError(method)

    def handle(r):
        if not r.basic_ok():
            return 401, "Unauthorized", "text/plain", {"WWW-Authenticate": 'Basic realm="NZBGet"'}
        if r.path != "/jsonrpc" or not isinstance(r.json, dict):
            return 404, "Not found", "text/plain"
        try:
            return jsonr({"version": "1.1", "id": r.json.get("id"), "result": call(r.json.get("method", "").lower(), r.json.get("params") or []), "error": None})
        except (KeyError, IndexError, ValueError, TypeError) as e:
            return jsonr({"version": "1.1", "id": r.json.get("id"), "result": None, "error": {"name": "JsonRpcError", "code": 1, "message": f"Invalid request: {e}"}})

    return handle, PORT


if __name__ == "__main__":
    run([nzbget()])
