# Stand-in (not the real product) for Seerr (/api/v1, X-Api-Key), Tautulli (/api/v2?cmd=, apikey=,
# 400 on a wrong key) and Tracearr (/api/v1, X-Api-Key), written from service/media's SeerrAdapter
# and TautulliAdapter and the Tracearr contract in VersionPinnedServiceAdapter.
import re
from common import KEY, epoch, iso, jsonr, run

PORTS = {"seerr": 15055, "tautulli": 18181, "tracearr": 13000}


def seerr():
    media = {("movie", i): dict(id=i, mediaType="movie", title=t, releaseDate=d, overview=f"{t}.", posterPath=f"/p{i}.jpg")
             for i, t, d in [(603, "The Matrix", "1999-03-31"), (329865, "Arrival", "2016-11-10"), (78, "Blade Runner", "1982-06-25"), (348, "Alien", "1979-05-25")]}
    media.update({("tv", i): dict(id=i, mediaType="tv", name=t, firstAirDate=d, overview=f"{t}.", posterPath=f"/t{i}.jpg",
                                  seasons=[dict(seasonNumber=s, name=f"Season {s}", episodeCount=8 + s) for s in range(1, n + 1)])
                  for i, t, d, n in [(95396, "Severance", "2022-02-17", 2), (63639, "The Expanse", "2015-12-14", 6), (83867, "Andor", "2022-09-21", 2)]})
    reqs = []
    user = {"id": 1, "displayName": "nzb720", "email": "nzb720@localhost", "permissions": 2}

    def request(kind, mid, status=1, seasons=()):
        m = media[(kind, mid)]
        r = dict(id=max([x["id"] for x in reqs] + [0]) + 1, status=status, media=m, requestedBy=user, createdAt=iso(), updatedAt=iso(), seasons=list(seasons))
        m["mediaInfo"] = {"status": 3 if status == 2 else 2, "requestId": r["id"], "externalServiceId": len(reqs) + 1}
        reqs.append(r)
        return r

    request("movie", 78, 1)
    request("tv", 83867, 2, [1])
    request("movie", 348, 3)

    def page(rows, p, size=20):
        return {"pageInfo": {"page": p, "pages": max(1, -(-len(rows) // size)), "pageSize": size, "results": len(rows)}, "results": rows[(p - 1) * size:p * size]}

    def handle(r):
        if r.header("X-Api-Key") != KEY:
            return jsonr({"message": "Unauthorized"}, 401)
        p, q = r.path, r.q
        if p == "/api/v1/status":
            return jsonr({"version": "2.5.2", "commitTag": "local", "updateAvailable": False})
        if p == "/api/v1/auth/me":
            return jsonr(user)
        m = re.fullmatch(r"/api/v1/discover/(movies|tv)", p)
        if m:
            return jsonr(page([x for (k, _), x in media.items() if k == m.group(1).rstrip("s")], int(q.get("page", 1))))
        if p == "/api/v1/search":
            words = q.get("query", "").lower()
            return jsonr(page([x for x in media.values() if words in (x.get("title") or x.get("name")).lower()], int(q.get("page", 1))))
        if p == "/api/v1/settings/radarr" or p == "/api/v1/settings/sonarr":
            return jsonr([{"id": 1, "name": p[-6:].capitalize(), "isDefault": True, "activeProfileId": 1, "rootFolder": f"/data/{p[-6:]}",
                           "profiles": [{"id": 1, "name": "HD-1080p"}, {"id": 2, "name": "Any"}]}])
        m = re.fullmatch(r"/api/v1/(movie|tv)/(\d+)", p)
        if m:
            x = media.get((m.group(1), int(m.group(2))))
            return jsonr(x) if x else jsonr({"message": "Not found"}, 404)
        if p == "/api/v1/request" and r.method == "GET":
            skip, take = int(q.get("skip", 0)), int(q.get("take", 20))
            rows = sorted(reqs, key=lambda x: x["createdAt"], reverse=True)
            return jsonr({"pageInfo": {"page": skip // take + 1, "pages": -(-len(rows) // take), "pageSize": take, "results": len(rows)}, "results": rows[skip:skip + take]})
        if p == "/api/v1/request" and r.method == "POST":
            b = r.json
            key = (b.get("mediaType"), int(b.get("mediaId", 0)))
            if key not in media:
                return jsonr({"message": "Media not found"}, 404)
            if any(x["media"] is media[key] and x["status"] != 3 for x in reqs):
                return jsonr({"message": "Request for this media already exists"}, 409)
            return jsonr(request(*key, 1, b.get("seasons") or []), 201)
        m = re.fullmatch(r"/api/v1/request/(\d+)", p)
        x = next((x for x in reqs if m and x["id"] == int(m.group(1))), None)
        if not x:
            return jsonr({"message": "Request not found"}, 404)
        if r.method == "GET":
            return jsonr(x)
        if r.method == "PUT":
            x.update(status=int(r.json.get("status", x["status"])), updatedAt=iso())
            x["media"]["mediaInfo"]["status"] = {2: 3, 3: 1}.get(x["status"], 2)
            return jsonr(x)
        if r.method == "DELETE":
            reqs.remove(x)
            x["media"].pop("mediaInfo", None)
            return 204, b""
        return jsonr({"message": "Method not allowed"}, 405)

    return handle, PORTS["seerr"]


def tautulli():
    sessions = [dict(session_key=str(k), session_id=f"sess{k}", rating_key=str(rk), parent_rating_key=str(prk) if prk else None, grandparent_rating_key=str(grk) if grk else None,
                     media_type=mt, title=t, parent_title=pt, grandparent_title=gt, friendly_name=u, user=u, state=s, progress_percent=str(pp), started=epoch(-0.01 * k))
                for k, rk, prk, grk, mt, t, pt, gt, u, s, pp in [
                    (11, 5001, 4001, 3001, "episode", "Hello, Ms. Cobel", "Season 2", "Severance", "alice", "playing", 42),
                    (12, 6001, None, None, "movie", "Arrival", None, None, "bob", "paused", 73)]]
    history = [dict(id=i, reference_id=i, rating_key=str(rk), parent_rating_key=str(prk) if prk else None, grandparent_rating_key=str(grk) if grk else None,
                    media_type=mt, title=t, parent_title=pt, grandparent_title=gt, friendly_name=u, user=u, date=epoch(-i), duration=dur, percent_complete=pc)
               for i, (rk, prk, grk, mt, t, pt, gt, u, dur, pc) in enumerate([
                   (6002, None, None, "movie", "The Matrix", None, None, "alice", 8160, 100),
                   (5000, 4001, 3001, "episode", "Goodbye, Mrs. Selvig", "Season 2", "Severance", "alice", 3100, 95),
                   (7001, 7000, 3002, "episode", "Dulcinea", "Season 1", "The Expanse", "bob", 2600, 60),
                   (8001, 8000, 8002, "track", "Airbag", "OK Computer", "Radiohead", "carol", 284, 100)], 1)]

    def handle(r):
        q = r.q
        if q.get("apikey") != KEY:
            return jsonr({"response": {"result": "error", "message": "Invalid apikey", "data": {}}}, 400)
        if r.path.rstrip("/") != "/api/v2":
            return 404, "Not found", "text/plain"
        cmd, data = q.get("cmd"), None
        if cmd == "get_server_identity":
            data = {"machine_identifier": "stubplex0001", "pms_uuid": "stubplex0001", "version": "1.41.3", "tautulli_version": "2.15.0"}
        elif cmd == "get_tautulli_info":
            data = {"tautulli_version": "2.15.0"}
        elif cmd == "get_activity":
            data = {"stream_count": str(len(sessions)), "sessions": sessions}
        elif cmd == "get_history":
            rows = [h for h in history if all(not q.get(k) or h[k] == q[k] for k in ("rating_key", "parent_rating_key", "grandparent_rating_key"))]
            rows = [h for h in rows if q.get("search", "").lower() in " ".join(str(h[k] or "") for k in ("title", "parent_title", "grandparent_title", "user")).lower()]
            start, length = int(q.get("start") or 0), int(q.get("length") or 25)
            data = {"recordsTotal": len(history), "recordsFiltered": len(rows), "draw": 1, "data": rows[start:start + length]}
        elif cmd == "get_home_stats":
            users = sorted({h["user"] for h in history})
            data = [{"stat_id": "top_users", "stat_title": "Most Active Users", "rows": [{"user": u, "total_plays": sum(h["user"] == u for h in history)} for u in users]},
                    {"stat_id": "top_movies", "stat_title": "Most Watched Movies", "rows": [{"title": h["title"]} for h in history if h["media_type"] == "movie"]},
                    {"stat_id": "top_tv", "stat_title": "Most Watched TV Shows", "rows": [{"title": h["grandparent_title"]} for h in history if h["media_type"] == "episode"]}]
        elif cmd == "get_plays_by_date":
            import datetime
            days = {}
            for h in history:
                d = datetime.date.fromtimestamp(h["date"]).isoformat()
                days[d] = days.get(d, 0) + 1
            data = [{"date": d, "total_plays": n} for d, n in sorted(days.items())]
        elif cmd == "terminate_session":
            s = next((s for s in sessions if s["session_key"] == q.get("session_key") and s["session_id"] == q.get("session_id")), None)
            if not s:
                return jsonr({"response": {"result": "error", "message": "No session found", "data": {}}})
            sessions.remove(s)
            history.insert(0, dict({k: s[k] for k in ("rating_key", "parent_rating_key", "grandparent_rating_key", "media_type", "title", "parent_title", "grandparent_title", "friendly_name", "user")},
                                   id=len(history) + 1, reference_id=len(history) + 1, date=epoch(), duration=600, percent_complete=int(float(s["progress_percent"]))))
        else:
            return jsonr({"response": {"result": "error", "message": f"Unknown command: {cmd}", "data": {}}})
        return jsonr({"response": {"result": "success", "message": None, "data": data}})

    return handle, PORTS["tautulli"]


def tracearr():
    activity = [dict(id=f"act{i}", title=t, user=u, state=s, type=mt, startedAt=iso(-i / 24), progress=p)
                for i, (t, u, s, mt, p) in enumerate([("Severance S02E03", "alice", "playing", "episode", 42), ("Arrival", "bob", "paused", "movie", 73),
                                                      ("The Expanse S01E02", "carol", "playing", "episode", 10)], 1)]
    violations = [dict(id="vio1", title="Concurrent streams over limit", user="bob", severity="warning", createdAt=iso(-0.5), itemId="act2"),
                  dict(id="vio2", title="Impossible travel", user="carol", severity="high", createdAt=iso(-2), itemId="act3")]
    history = [dict(id=f"h{i}", title=t, user=u, itemId=it, date=iso(-i)) for i, (t, u, it) in enumerate(
        [("The Matrix", "alice", "act9"), ("Severance S02E02", "alice", "act1"), ("Dulcinea", "bob", "act3")], 1)]

    def handle(r):
        if r.header("X-Api-Key") != KEY:
            return jsonr({"error": "Unauthorized"}, 401)
        q, p = r.q, r.path
        if p == "/api/v1/system/status":
            return jsonr({"product": "Tracearr", "version": "1.4.2"})
        rows = {"/api/v1/activity": activity, "/api/v1/violations": violations, "/api/v1/history": history}.get(p)
        if rows is None:
            return jsonr({"error": "Not found"}, 404)
        if "query" in q:
            rows = [x for x in rows if q["query"].lower() in (x["title"] + " " + x["user"]).lower()]
        if "itemId" in q:
            rows = [x for x in rows if x.get("itemId", x["id"]) == q["itemId"]]
        pg, lim = int(q.get("page", 1)), int(q.get("limit", 100))
        return jsonr({"data": rows[(pg - 1) * lim:pg * lim], "total": len(rows), "page": pg})

    return handle, PORTS["tracearr"]


if __name__ == "__main__":
    run([seerr(), tautulli(), tracearr()])
