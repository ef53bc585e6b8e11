# Stand-in (not the real product) for SABnzbd (/api?mode=, apikey=, 403 on a wrong key) and the
# uTorrent Classic WebUI (/gui/ with Basic auth and the token from /gui/token.html), written from
# service/download's SabnzbdAdapter and UTorrentAdapter.
import hashlib, re, secrets
from urllib.parse import unquote
from common import KEY, epoch, jsonr, run

SAB_PORT, UT_PORT = 18080, 18081


def sabnzbd():
    st = {"paused": False, "limit": 0, "n": 3}
    queue = [dict(nzo_id=f"SABnzbd_nzo_{i}", filename=f, status=s, mb=str(mb), mbleft=str(left), cat=c, priority="0", percentage=str(int(100 - 100 * left / mb)))
             for i, (f, s, mb, left, c) in enumerate([("Paddington.in.Peru.2024.1080p.WEB-DL", "Downloading", 4096.0, 1024.0, "movies"),
                                                       ("Severance.S02E05.1080p.WEB", "Queued", 2048.0, 2048.0, "tv"),
                                                       ("Radiohead-In.Rainbows-FLAC", "Paused", 450.0, 300.0, "music")], 1)]
    history = [dict(nzo_id=f"SABnzbd_nzo_h{i}", name=n, status=s, bytes=b, category=c, completed=epoch(-i), fail_message=fm)
               for i, (n, s, b, c, fm) in enumerate([("The.Matrix.1999.1080p.BluRay", "Completed", 8 << 30, "movies", ""),
                                                      ("Arrival.2016.2160p.WEB", "Completed", 15 << 30, "movies", ""),
                                                      ("The.Expanse.S01E01.720p", "Failed", 900 << 20, "tv", "Repair failed, not enough repair blocks")], 1)]
    cats = ["*", "movies", "tv", "music"]

    def add(name, cat, prio):
        st["n"] += 1
        nzo = f"SABnzbd_nzo_{st['n']}"
        queue.append(dict(nzo_id=nzo, filename=name, status="Queued", mb="1024.0", mbleft="1024.0", cat=cat or "*", priority=prio or "0", percentage="0"))
        return jsonr({"status": True, "nzo_ids": [nzo]})

    def handle(r):
        a = r.args
        if a.get("apikey") != KEY:
            return jsonr({"status": False, "error": "API Key Incorrect"}, 403)
        mode, name, value = a.get("mode"), a.get("name"), a.get("value")
        if mode in ("retry", "change_cat", "switch"):
            # Each is a mode of its own; given as a queue or history name it only lists that lane.
            mode, name = ("history" if mode == "retry" else "queue"), mode
        elif name in ("retry", "change_cat", "switch"):
            name = None
        if mode == "version":
            return jsonr({"version": "4.3.3"})
        if mode == "queue" and not name:
            return jsonr({"queue": {"status": "Paused" if st["paused"] else "Downloading", "paused": st["paused"], "speedlimit_abs": str(st["limit"]),
                                    "kbpersec": "0.00" if st["paused"] else "2048.00", "noofslots": len(queue), "slots": queue}})
        if mode == "history" and not name:
            return jsonr({"history": {"noofslots": len(history), "slots": history}})
        if mode == "get_config" and a.get("section") == "categories":
            return jsonr({"categories": [{"name": c, "order": i} for i, c in enumerate(cats)]})
        if mode in ("pause", "resume"):
            st["paused"] = mode == "pause"
            return jsonr({"status": True})
        if mode == "addurl":
            return add(unquote(a.get("name", "")).rsplit("/", 1)[-1].split("?")[0] or "download", a.get("cat"), a.get("priority"))
        if mode == "addfile" and "nzbfile" in r.files:
            return add(re.sub(r"\.nzb$", "", r.files["nzbfile"][0]), a.get("cat"), a.get("priority"))
        if mode == "config" and name == "set" and a.get("keyword") == "bandwidth_max":
            st["limit"] = int(value or 0)
            return jsonr({"status": True})
        lane = queue if mode == "queue" else history
        slot = next((s for s in lane if s["nzo_id"] == value), None)
        if mode not in ("queue", "history") or slot is None:
            return jsonr({"status": False, "error": "Not found"})
        if name == "delete":
            lane.remove(slot)
        elif name == "retry":
            history.remove(slot)
            queue.append(dict(nzo_id=slot["nzo_id"], filename=slot["name"], status="Queued", mb=str(slot["bytes"] / 1048576), mbleft=str(slot["bytes"] / 1048576),
                              cat=slot["category"], priority="0", percentage="0"))
        elif name in ("pause", "resume"):
            slot["status"] = "Paused" if name == "pause" else "Queued"
        elif name == "rename":
            slot["filename"] = a.get("value2", slot["filename"])
        elif name == "change_cat":
            slot["cat"] = a.get("value2", "*")
        elif name == "priority":
            slot["priority"] = a.get("value2", "0")
        elif name == "switch":
            if not str(a.get("value2", 0)).isdigit():
                return jsonr({"status": False, "error": "value2 is not a queue position"})
            queue.remove(slot)
            queue.insert(int(a.get("value2", 0)), slot)
            return jsonr({"result": {"position": queue.index(slot), "priority": int(slot["priority"])}})
        return jsonr({"status": True, "nzo_ids": [value]})

    return handle, SAB_PORT


def utorrent():
    STARTED, CHECKED, PAUSED, QUEUED = 1, 8, 32, 64
    tok = {"v": secrets.token_hex(16)}
    ts, settings, prio = [], {"max_dl_rate": 0, "max_ul_rate": 0}, {}

    def add(name, size, label="", status=STARTED | CHECKED, progress=0):
        h = hashlib.sha1(name.encode()).hexdigest().upper()
        if not any(t[0] == h for t in ts):
            ts.append([h, status, name, size, progress, size * progress // 1000, 0, 0, 0, 0 if status & PAUSED else 512000, 600, label, 3, 10, 2, 8, 65536, len(ts) + 1, size - size * progress // 1000])
        return h

    add("ubuntu-24.04-desktop-amd64.iso", 6 << 30, "linux", STARTED | CHECKED, 420)
    add("Big.Buck.Bunny.2008.1080p", 900 << 20, "movies", PAUSED | CHECKED, 1000)
    add("Sintel.2010.2160p", 4 << 30, "movies", QUEUED | CHECKED, 0)
    add("Broken.Download.Example", 100 << 20, "", 16 | CHECKED, 50)

    def handle(r):
        if not r.basic_ok():
            return 401, "Unauthorized", "text/plain", {"WWW-Authenticate": 'Basic realm="uTorrent"'}
        if r.path == "/gui/token.html":
            return 200, f"<html><div id='token' style='display:none;'>{tok['v']}</div></html>", "text/html"
        if r.path.rstrip("/") != "/gui" or r.q.get("token") != tok["v"]:
            return 400, "invalid request", "text/plain"
        a, act = r.args, r.q.get("action")
        t = next((t for t in ts if t[0] == r.q.get("hash")), None)
        if r.q.get("list") == "1":
            return jsonr({"build": 30470, "label": [[l, sum(t[11] == l for t in ts)] for l in sorted({t[11] for t in ts if t[11]})], "torrents": ts, "torrentc": "1"})
        if act == "add-url":
            url = a.get("s", "")
            m = re.search(r"btih:([0-9a-fA-F]{40})", url)
            dn = re.search(r"dn=([^&]+)", url)
            add(unquote(dn.group(1)) if dn else (m.group(1) if m else url.rsplit("/", 1)[-1]), 1 << 30)
        elif act == "add-file" and "torrent_file" in r.files:
            fn, data = r.files["torrent_file"]
            m = re.search(rb"4:name(\d+):", data)
            name = data[m.end():m.end() + int(m.group(1))].decode(errors="replace") if m else fn
            add(name, 1 << 30)
        elif act == "setsetting":
            settings[a.get("s")] = int(a.get("v", 0))
        elif t is None:
            return 400, "invalid request", "text/plain"
        elif act == "getfiles":
            return jsonr({"build": 30470, "files": [t[0], [[t[2] + ".mkv", t[3], t[5], prio.get(t[0], 2)]]]})
        elif act == "pause":
            t[1] |= PAUSED
        elif act == "start":
            t[1] = (t[1] & ~(PAUSED | QUEUED)) | STARTED
        elif act in ("remove", "removedata"):
            ts.remove(t)
        elif act == "recheck":
            t[1] |= CHECKED
        elif act == "setlabel":
            t[11] = a.get("s", "")
        elif act == "setprio":
            # Each torrent here holds one file, index 0; without a file index nothing changes.
            if a.get("f") == "0":
                prio[t[0]] = int(a.get("p", 0))
        elif act in ("queuetop", "queuebottom", "queueup", "queuedown"):
            ts.remove(t)
            i = {"queuetop": 0, "queuebottom": len(ts)}.get(act, t[17] - 2 if act == "queueup" else t[17])
            ts.insert(max(0, min(i, len(ts))), t)
            for n, x in enumerate(ts, 1):
                x[17] = n
        elif act != "reannounce":
            return 400, "invalid request", "text/plain"
        return jsonr({"build": 30470})

    return handle, UT_PORT


if __name__ == "__main__":
    run([sabnzbd(), utorrent()])
