# Stand-in (not the real product) for Radarr and Sonarr (/api/v3), Lidarr, Readarr and Prowlarr
# (/api/v1), written from service/arr and service/ecosystem/arr and service/indexer's Prowlarr
# adapter: resources held in memory, X-Api-Key (or apikey=) checked, 401 otherwise. Library items
# carry a poster under /MediaCover: a plain one-colour image made here. Prowlarr's releases download
# from /download/{id} (an NZB or torrent made from the release), and its indexer test passes for
# an enabled indexer it holds.
import re
import struct
import zlib
from common import KEY, iso, jsonr, run

APPS = {  # name: (port, api prefix, version, library resource, child resource, parent key)
    "Radarr": (17878, "/api/v3", "5.14.0.9383", "movie", None, "movieId"),
    "Sonarr": (18989, "/api/v3", "4.0.11.2680", "series", "episode", "seriesId"),
    "Lidarr": (18686, "/api/v1", "2.8.2.4493", "artist", "album", "artistId"),
    "Readarr": (18787, "/api/v1", "0.4.5.2699", "author", "book", "authorId"),
    "Prowlarr": (19696, "/api/v1", "1.28.2.4885", "indexer", None, "indexerId"),
}


def seed(name):
    db = {"tag": [{"id": 1, "label": "hd"}, {"id": 2, "label": "kids"}],
          "qualityprofile": [{"id": 1, "name": "HD-1080p", "upgradeAllowed": True}, {"id": 2, "name": "Any", "upgradeAllowed": False}],
          "rootfolder": [{"id": 1, "path": f"/data/{name.lower()}", "accessible": True, "freeSpace": 500 << 30}],
          "customformat": [{"id": 1, "name": "x265"}], "languageprofile": [{"id": 1, "name": "English"}],
          "command": [], "blocklist": [], "history": [], "queue": [], "collection": []}
    if name == "Radarr":
        db["movie"] = [dict(id=i, title=t, year=y, tmdbId=tm, monitored=True, hasFile=f, status="released", qualityProfileId=1,
                            rootFolderPath="/data/radarr", tags=[], added=iso(-30), inCinemas=iso(d), digitalRelease=iso(d + 20))
                       for i, (t, y, tm, f, d) in enumerate([("The Matrix", 1999, 603, True, -9000), ("Arrival", 2016, 329865, True, -3000),
                                                             ("Dune: Part Three", 2026, 1170608, False, 20), ("Paddington in Peru", 2024, 516729, False, 3)], 1)]
        db["lookup"] = [dict(title=t, year=y, tmdbId=tm) for t, y, tm in [("Blade Runner", 1982, 78), ("Blade Runner 2049", 2017, 335984), ("Alien", 1979, 348), ("Heat", 1995, 949)]]
        db["collection"] = [{"id": 1, "title": "The Matrix Collection", "monitored": True, "tmdbId": 2344}]
        db["queue"] = [dict(id=1, title="Paddington.in.Peru.2024.1080p.WEB-DL", status="downloading", downloadId="SABnzbd_nzo_p1", protocol="usenet", size=4 << 30, sizeleft=1 << 30, timeleft="00:12:00", movieId=4)]
        db["history"] = [dict(id=i, eventType=e, date=iso(-i), movieId=m, sourceTitle=s, downloadId=dl) for i, (e, m, s, dl) in enumerate(
            [("grabbed", 1, "The.Matrix.1999.1080p.BluRay", "a1"), ("downloadFolderImported", 1, "The.Matrix.1999.1080p.BluRay", "a1"), ("grabbed", 2, "Arrival.2016.2160p.WEB", "b2")], 1)]
    elif name == "Sonarr":
        db["series"] = [dict(id=i, title=t, year=y, tvdbId=tv, monitored=True, status=s, qualityProfileId=1, rootFolderPath="/data/sonarr", tags=[], added=iso(-60))
                        for i, (t, y, tv, s) in enumerate([("Severance", 2022, 371980, "continuing"), ("The Expanse", 2015, 280619, "ended"), ("Slow Horses", 2022, 393199, "continuing")], 1)]
        eps = []
        for sid, n in ((1, 4), (2, 3), (3, 3)):
            for e in range(1, n + 1):
                eps.append(dict(id=len(eps) + 1, seriesId=sid, seasonNumber=1 if sid != 1 else 2, episodeNumber=e, title=f"Episode {e}",
                                monitored=True, hasFile=e < n, airDateUtc=iso((e - n) * 7 + 3)))
        db["episode"] = eps
        db["lookup"] = [dict(title=t, year=y, tvdbId=tv) for t, y, tv in [("Andor", 2022, 393189), ("Dark", 2017, 334824), ("The Bear", 2022, 403245)]]
        db["queue"] = [dict(id=1, title="Severance.S02E04.1080p.WEB", status="downloading", downloadId="qb1", protocol="torrent", size=2 << 30, sizeleft=1 << 29, timeleft="00:05:00", seriesId=1, episodeIds=[4])]
        db["history"] = [dict(id=i, eventType=e, date=iso(-i), seriesId=s, episodeId=ep, sourceTitle=t, downloadId=d) for i, (e, s, ep, t, d) in enumerate(
            [("grabbed", 1, 1, "Severance.S02E01.1080p", "x1"), ("downloadFolderImported", 1, 1, "Severance.S02E01.1080p", "x1"), ("grabbed", 2, 5, "The.Expanse.S01E01", "y1")], 1)]
    elif name in ("Lidarr", "Readarr"):
        parent, child, pk, fk = ("artist", "album", "artistName", "foreignArtistId") if name == "Lidarr" else ("author", "book", "authorName", "foreignAuthorId")
        people = [("Radiohead", "Portishead", "Massive Attack"), ("Ursula K. Le Guin", "Iain M. Banks", "Octavia E. Butler")][name == "Readarr"]
        works = [[("OK Computer", "In Rainbows"), ("Dummy", "Third"), ("Mezzanine",)], [("The Dispossessed", "The Left Hand of Darkness"), ("Excession", "Use of Weapons"), ("Kindred",)]][name == "Readarr"]
        db["metadataprofile"] = [{"id": 1, "name": "Standard"}, {"id": 2, "name": "None"}]
        db[parent] = [{"id": i, pk: p, fk: f"f{i:04d}", "monitored": True, "status": "continuing", "qualityProfileId": 1, "added": iso(-40)} for i, p in enumerate(people, 1)]
        db[child] = []
        for pid, titles in enumerate(works, 1):
            for t in titles:
                db[child].append({"id": len(db[child]) + 1, "title": t, f"{parent}Id": pid, "monitored": True, "releaseDate": iso(-400 * len(db[child]) + 5),
                                  "statistics": {"trackFileCount" if name == "Lidarr" else "bookFileCount": len(db[child]) % 2}})
        db["lookup"] = [{pk: p, fk: f"new{i}"} for i, p in enumerate(["Bjork", "Boards of Canada"] if name == "Lidarr" else ["Ted Chiang", "N. K. Jemisin"])]
        db["queue"] = [{"id": 1, "title": f"{works[0][0]} release", "status": "downloading", "size": 700 << 20, "sizeleft": 100 << 20, f"{parent}Id": 1}]
        db["history"] = [{"id": 1, "eventType": "grabbed", "date": iso(-1), f"{parent}Id": 1, "sourceTitle": works[0][0]}]
    elif name == "Prowlarr":
        db["indexer"] = [{"id": i, "name": n, "protocol": p, "enable": True, "priority": 25, "implementation": n.replace(" ", "")} for i, (n, p) in
                         enumerate([("NZBgeek", "usenet"), ("DrunkenSlug", "usenet"), ("1337x", "torrent")], 1)]
        db["indexer/schema"] = [{"implementation": i, "configContract": f"{i}Settings", "name": f"Generic {i}", "protocol": p, "fields": [{"name": "baseUrl"}, {"name": "apiKey"}]}
                                for i, p in (("Newznab", "usenet"), ("Torznab", "torrent"))]
        db["release"] = [dict(guid=f"prowlarr-{i}", id=i, title=t, indexerId=ix, indexer=n, protocol=p, size=sz << 20, publishDate=iso(-i),
                              downloadUrl=f"/download/{i}", infoUrl=f"/info/{i}", seeders=10 * i if p == "torrent" else None, leechers=i if p == "torrent" else None,
                              categories=[2040 if "1999" in t or "2016" in t else 5040], grabs=i, magnetUrl=f"magnet:?xt=urn:btih:{i:040x}" if p == "torrent" else None)
                         for i, (t, ix, n, p, sz) in enumerate([("The.Matrix.1999.1080p.BluRay.x264", 1, "NZBgeek", "usenet", 8000), ("The.Matrix.1999.2160p.UHD.BluRay", 3, "1337x", "torrent", 40000),
                                                                ("Arrival.2016.1080p.WEB-DL", 2, "DrunkenSlug", "usenet", 5000), ("Severance.S02E01.1080p.WEB.h264", 3, "1337x", "torrent", 2000)], 1)]
        db["history"] = [dict(id=1, indexerId=1, indexer="NZBgeek", eventType="indexerQuery", successful=True, date=iso(-1), data={"query": "matrix"})]
    return db


def poster_png(seed):
    # A 2x3 one-colour PNG, its colour taken from the item id.
    colour = bytes([(seed * 67) % 256, (seed * 131) % 256, 160])
    raw = b"".join(b"\x00" + colour * 2 for _ in range(3))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 2, 3, 8, 2, 0, 0, 0)) + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b"")


def next_id(rows):
    return max([r.get("id", 0) for r in rows] + [0]) + 1


def page(rows, q):
    p, size = int(q.get("page", 1)), int(q.get("pageSize", q.get("limit", 100)))
    return {"page": p, "pageSize": size, "totalRecords": len(rows), "records": rows[(p - 1) * size:p * size]}


def make(name):
    port, prefix, version, lib, child, pkey = APPS[name]
    db = seed(name)
    for row in db.get(lib, []) if name != "Prowlarr" else []:
        row["images"] = [{"coverType": "poster", "url": f"/MediaCover/{row['id']}/poster.png"}]

    def log(event, **kw):
        db["history"].insert(0, dict(id=next_id(db["history"]), eventType=event, date=iso(), **kw))

    def handle(r):
        if r.header("X-Api-Key") != KEY and r.q.get("apikey") != KEY:
            return jsonr({"message": "Unauthorized"}, 401)
        cover = re.fullmatch(r"/MediaCover/(\d+)/poster\.png", r.path)
        if cover and r.method == "GET":
            return 200, poster_png(int(cover.group(1))), "image/png"
        grab = re.fullmatch(r"/download/(\d+)", r.path)
        if name == "Prowlarr" and grab and r.method == "GET":  # a release's direct download: its NZB or torrent file
            x = next((x for x in db["release"] if x["id"] == int(grab.group(1))), None)
            if not x:
                return jsonr({"message": "NotFound"}, 404)
            x["grabs"] += 1
            log("releaseGrabbed", indexerId=x["indexerId"], indexer=x["indexer"], successful=True, data={"title": x["title"]}, downloadId=x["guid"])
            if x["protocol"] == "torrent":
                info = f"d6:lengthi{x['size']}e4:name{len(x['title'])}:{x['title']}12:piece lengthi262144e6:pieces20:{'0' * 20}e"
                return 200, f"d8:announce22:http://127.0.0.1/annc4:info{info}e", "application/x-bittorrent"
            return (200, f'<?xml version="1.0"?><nzb xmlns="http://www.newzbin.com/DTD/2003/nzb"><file poster="stub" subject="{x["title"]}">'
                         f'<groups><group>alt.binaries.test</group></groups><segments><segment bytes="{x["size"]}" number="1">{x["guid"]}@stub</segment></segments></file></nzb>',
                    "application/x-nzb")
        if not r.path.startswith(prefix + "/"):
            return jsonr({"message": "NotFound"}, 404)
        res, q, body = r.path[len(prefix) + 1:].rstrip("/"), r.q, r.json
        m = re.fullmatch(r"(.+?)/(\d+)", res)
        res_, rid = (m.group(1), int(m.group(2))) if m else (res, None)
        if res == "system/status":
            return jsonr({"appName": name, "instanceName": name, "version": version, "startupPath": f"/opt/{name.lower()}", "isDebug": False})
        if res.startswith("config/"):
            return jsonr({"id": 1})
        if r.method == "GET" and res == "calendar":
            start, end = q.get("start", "0000"), q.get("end", "9999") + "T23:59:59Z"
            rows = db[child or lib]
            return jsonr([x for x in rows if any(start <= str(x.get(k, "")) <= end for k in ("airDateUtc", "inCinemas", "digitalRelease", "releaseDate"))])
        if r.method == "GET" and res.endswith("/lookup"):
            term = q.get("term", "").lower()
            by_id = re.fullmatch(r"(tmdb|tvdb):(\d+)", term)  # a lookup by the title's TMDB or TVDB id
            if by_id:
                return jsonr([x for x in db["lookup"] + db[lib] if x.get(by_id.group(1) + "Id") == int(by_id.group(2))])
            return jsonr([x for x in db["lookup"] + db[lib] if term in str(x.get("title") or x.get("artistName") or x.get("authorName")).lower()])
        if res in ("queue", "blocklist", "history") and r.method == "GET":
            rows = db[res]
            for k in ("movieIds", "movieId", "seriesId", "episodeId", "artistId", "authorId", "indexerIds", "eventType", "downloadId"):
                if k in q:
                    rows = [x for x in rows if str(x.get(k.rstrip("s") if k.endswith("Ids") else k)) == q[k]]
            return jsonr(page(rows, q))
        if res.startswith("history/") and r.method == "GET":  # history/series?seriesId=, history/artist?artistId=
            k = res.split("/")[1] + "Id"
            return jsonr(page([x for x in db["history"] if str(x.get(k)) == q.get(k)], q) if res != "history/since" else db["history"])
        if res == "wanted/missing":
            rows = [x for x in db[child] if x.get("monitored") and not (x.get("statistics") or {}).get("trackFileCount", (x.get("statistics") or {}).get("bookFileCount"))]
            return jsonr(page(rows, q))
        if res == "indexerstats":
            return jsonr({"indexers": [{"indexerId": x["id"], "indexerName": x["name"], "numberOfQueries": sum(h.get("indexerId") == x["id"] for h in db["history"]),
                                        "numberOfGrabs": sum(h.get("indexerId") == x["id"] and h["eventType"] == "releaseGrabbed" for h in db["history"])} for x in db["indexer"]]})
        if name == "Prowlarr" and res == "indexer/test" and r.method == "POST":  # passes for an enabled indexer it holds
            x = next((x for x in db["indexer"] if x["id"] == (body or {}).get("id")), None)
            if not x or not x.get("enable"):
                return jsonr([{"propertyName": "", "errorMessage": "Unknown or disabled indexer"}], 400)
            return jsonr({})
        if name == "Prowlarr" and res == "search":
            if r.method == "POST":
                log("releaseGrabbed", indexerId=body.get("indexerId"), indexer=body.get("indexer"), successful=True, data={"title": body.get("title")}, downloadId=body.get("guid"))
                return jsonr(body)
            words = q.get("query", "").lower().split()
            ids = [i for i in q.get("indexerIds", "").split(",") if i]
            rows = [x for x in db["release"] if all(w in x["title"].lower().replace(".", " ") for w in words) and (not ids or str(x["indexerId"]) in ids)]
            log("indexerQuery", successful=True, data={"query": q.get("query", "")})
            off, lim = int(q.get("offset") or 0), int(q.get("limit") or 100)
            return jsonr([{k: v for k, v in x.items() if v is not None} for x in rows[off:off + lim]])
        if res == "release" and r.method == "GET":  # interactive search: releases named after the item
            item = next((x for x in db[child or lib] if str(x["id"]) in {q.get(k) for k in ("movieId", "episodeId", "seriesId", "albumId", "bookId")}), None)
            if not item:
                return jsonr([])
            base = (item.get("title") or "").replace(" ", ".")
            return jsonr([dict(guid=f"rel-{item['id']}-{qual}", title=f"{base}.{qual}.WEB-DL", indexerId=1, indexer="NZBgeek", downloadUrl=f"/download/{item['id']}/{qual}",
                               approved=True, rejected=False, protocol="usenet", size=sz << 30, publishDate=iso(-1)) for qual, sz in (("1080p", 4), ("2160p", 15))])
        if res == "release" and r.method == "POST" or res_ == "queue/grab":
            title = (body or {}).get("title") or "grabbed release"
            row = dict(id=next_id(db["queue"]), title=title, status="queued", downloadId=f"grab{next_id(db['queue'])}", protocol="usenet", size=1 << 30, sizeleft=1 << 30, timeleft="00:10:00")
            if res == "release":
                db["queue"].append(row)
                log("grabbed", sourceTitle=title, downloadId=row["downloadId"])
            return jsonr(row if res == "release" else {})
        if res == "queue/bulk" and r.method == "DELETE":
            db["queue"][:] = [x for x in db["queue"] if x["id"] not in body.get("ids", [])]
            return jsonr({})
        if res == "command" and r.method == "POST":
            cmd = dict(body, id=next_id(db["command"]), status="completed", queued=iso(), started=iso(), ended=iso(), result="successful")
            db["command"].append(cmd)
            return jsonr(cmd, 201)
        rows = db.get(res_)
        if rows is None:
            return jsonr({"message": "NotFound"}, 404)
        if r.method == "GET" and rid is None:
            for k in ("seriesId", "artistId", "authorId", "tmdbId", "tvdbId"):
                if k in q:
                    rows = [x for x in rows if str(x.get(k)) == q[k]]
            if "episodeIds" in q:
                rows = [x for x in rows if str(x["id"]) in q["episodeIds"].split(",")]
            return jsonr(rows)
        item = next((x for x in rows if x.get("id") == rid), None)
        if rid is not None and item is None:
            return jsonr({"message": "NotFound"}, 404)
        if r.method == "GET":
            return jsonr(item)
        if r.method == "POST":
            if res_ == lib and name != "Prowlarr":
                key = next((k for k in ("tmdbId", "tvdbId", "foreignArtistId", "foreignAuthorId") if k in body), None)
                if key and any(x.get(key) == body[key] for x in rows):
                    return jsonr([{"propertyName": key, "errorMessage": "This item has already been added"}], 400)
                known = next((x for x in db["lookup"] if key and x.get(key) == body[key]), {})
                body = {**known, "monitored": True, "hasFile": False, "status": "announced", "added": iso(), "tags": [], **body}
                if known in db["lookup"]:
                    db["lookup"].remove(known)
            new = dict(body, id=next_id(rows))
            rows.append(new)
            return jsonr(new, 201)
        if r.method == "PUT":
            item.update(body, id=rid)
            return jsonr(item, 202)
        if r.method == "DELETE":
            rows.remove(item)
            if res_ == lib and name != "Prowlarr":  # the catalogue still knows the title, so a lookup finds it again
                db["lookup"].append({k: v for k, v in item.items() if k in ("title", "year", "tmdbId", "tvdbId", "artistName", "foreignArtistId", "authorName", "foreignAuthorId")})
            if child and res_ == lib:
                db[child][:] = [x for x in db[child] if x.get(pkey) != rid]
            if res_ == "queue" and q.get("blocklist") == "true":
                db["blocklist"].append(dict(id=next_id(db["blocklist"]), sourceTitle=item["title"], date=iso(), downloadId=item.get("downloadId")))
            return jsonr({})
        return jsonr({"message": "MethodNotAllowed"}, 405)

    return handle, port


if __name__ == "__main__":
    run([make(n) for n in APPS])
