# Seeds the real download clients started by servers.sh (not a stand-in): small torrents and NZBs
# made here, nothing fetched. Complete torrents (data written) stand for history, the rest for the
# queue; NZBGet's history comes from deleting two queued NZBs. Usage: seed.py RUN_DIR transmission|qbittorrent|deluge|rtorrent|nzbget PORT
import base64, hashlib, json, os, sys, time, urllib.request, uuid, xmlrpc.client
from common import USER, PASSWORD

RUN, CLIENT, PORT = sys.argv[1], sys.argv[2], int(sys.argv[3])
URL = f"http://127.0.0.1:{PORT}"
AUTH = "Basic " + base64.b64encode(f"{USER}:{PASSWORD}".encode()).decode()
PIECE = 16384


def bencode(v):
    if isinstance(v, int):
        return b"i%de" % v
    if isinstance(v, (bytes, str)):
        v = v.encode() if isinstance(v, str) else v
        return b"%d:%s" % (len(v), v)
    if isinstance(v, list):
        return b"l" + b"".join(map(bencode, v)) + b"e"
    return b"d" + b"".join(bencode(k) + bencode(v[k]) for k in sorted(v)) + b"e"


def torrent(name, complete, datadir):
    data = hashlib.sha256(name.encode()).digest() * (3 * PIECE // 32)
    if complete:
        with open(os.path.join(datadir, name), "wb") as f:
            f.write(data)
    pieces = b"".join(hashlib.sha1(data[i:i + PIECE]).digest() for i in range(0, len(data), PIECE))
    info = {"name": name, "length": len(data), "piece length": PIECE, "pieces": pieces, "private": 1}
    return bencode({"announce": "http://127.0.0.1:9/announce", "info": info})


ITEMS = [("Big.Buck.Bunny.2008.1080p.mkv", True, False), ("Sintel.2010.720p.mkv", True, False),
         ("Tears.of.Steel.2012.2160p.mkv", False, False), ("Elephants.Dream.2006.1080p.mkv", False, True)]


def call(path, body, headers, raw=False):
    req = urllib.request.Request(URL + path, data=body, headers=headers)
    try:
        with urllib.request.urlopen(req) as r:
            return r.read() if raw else json.loads(r.read() or b"null"), r.headers
    except urllib.error.HTTPError as e:
        return e, e.headers


def multipart(fields, files):
    b = uuid.uuid4().hex
    out = b""
    for k, v in fields.items():
        out += f'--{b}\r\nContent-Disposition: form-data; name="{k}"\r\n\r\n{v}\r\n'.encode()
    for k, (fn, data) in files.items():
        out += f'--{b}\r\nContent-Disposition: form-data; name="{k}"; filename="{fn}"\r\nContent-Type: application/x-bittorrent\r\n\r\n'.encode() + data + b"\r\n"
    return out + f"--{b}--\r\n".encode(), f"multipart/form-data; boundary={b}"


datadir = os.path.join(RUN, CLIENT, "downloads")
os.makedirs(datadir, exist_ok=True)
if CLIENT == "nzbget":
    def rpc(method, *params):
        res, _ = call("/jsonrpc", json.dumps({"method": method, "params": list(params), "id": 1}).encode(), {"Authorization": AUTH, "Content-Type": "application/json"})
        return res["result"]
    for i, (name, paused) in enumerate([("Ubuntu.Server.24.04", False), ("Debian.12.Netinst", False), ("Fedora.41.Workstation", True), ("Arch.Linux.2025.01", True)]):
        nzb = (f'<?xml version="1.0"?><nzb xmlns="http://www.newzbin.com/DTD/2003/nzb"><file poster="seed" date="{int(time.time())}" subject="{name} &quot;{name}.iso&quot; yEnc (1/1)">'
               f'<groups><group>alt.binaries.test</group></groups><segments><segment bytes="500000" number="1">{name}-{i}@seed.invalid</segment></segments></file></nzb>')
        rpc("append", name + ".nzb", base64.b64encode(nzb.encode()).decode(), "Software", 0, False, paused, "", 0, "SCORE", [])
    ids = [g["NZBID"] for g in rpc("listgroups", 0)][:2]  # there is no news server: two go to the history, one marked good
    rpc("editqueue", "GroupDelete", "", ids)
    rpc("editqueue", "HistoryMarkSuccess", "", ids[:1])
    print("nzbget:", len(rpc("listgroups", 0)), "queued,", len(rpc("history", False)), "in history")
elif CLIENT == "transmission":
    sid = ""
    for name, complete, paused in ITEMS:
        body = json.dumps({"method": "torrent-add", "arguments": {"metainfo": base64.b64encode(torrent(name, complete, datadir)).decode(), "download-dir": datadir, "paused": paused}}).encode()
        for _ in range(2):
            res, h = call("/transmission/rpc", body, {"Authorization": AUTH, "X-Transmission-Session-Id": sid})
            if isinstance(res, Exception) and res.code == 409:
                sid = h["X-Transmission-Session-Id"]
                continue
            break
    print("transmission:", res)
elif CLIENT == "qbittorrent":
    _, h = call("/api/v2/auth/login", f"username={USER}&password={PASSWORD}".encode(), {"Content-Type": "application/x-www-form-urlencoded"}, raw=True)
    cookie = {"Cookie": h["Set-Cookie"].split(";")[0]}
    for cat in ("movies", "tv"):
        call("/api/v2/torrents/createCategory", f"category={cat}&savePath={datadir}".encode(), {**cookie, "Content-Type": "application/x-www-form-urlencoded"}, raw=True)
    for name, complete, paused in ITEMS:
        body, ctype = multipart({"savepath": datadir, "paused": str(paused).lower(), "category": "movies"}, {"torrents": (name + ".torrent", torrent(name, complete, datadir))})
        print("qbittorrent:", call("/api/v2/torrents/add", body, {**cookie, "Content-Type": ctype}, raw=True)[0])
elif CLIENT == "deluge":
    cookie = {}

    def rpc(method, *params):
        res, h = call("/json", json.dumps({"method": method, "params": list(params), "id": 1}).encode(), {"Content-Type": "application/json", **cookie})
        if h.get("Set-Cookie"):
            cookie["Cookie"] = h["Set-Cookie"].split(";")[0]
        return res["result"]
    rpc("auth.login", PASSWORD)
    rpc("web.connect", rpc("web.get_hosts")[0][0])
    for name, complete, paused in ITEMS:
        print("deluge:", rpc("core.add_torrent_file", name + ".torrent", base64.b64encode(torrent(name, complete, datadir)).decode(),
                             {"download_location": datadir, "add_paused": paused}))
elif CLIENT == "rtorrent":
    class T(xmlrpc.client.Transport):
        def send_headers(self, conn, headers):
            conn.putheader("Authorization", AUTH)
            super().send_headers(conn, headers)
    rt = xmlrpc.client.ServerProxy(URL + "/RPC2", transport=T())
    for name, complete, paused in ITEMS:
        load = rt.load.raw_verbose if paused else rt.load.raw_start_verbose
        load("", xmlrpc.client.Binary(torrent(name, complete, datadir)), f"d.directory.set={datadir}", "d.check_hash=")
    print("rtorrent:", rt.download_list())
