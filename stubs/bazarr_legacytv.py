# Stand-in (not the real product) for Bazarr (/api, X-Api-Key), for SickBeard and SickRage's V1
# API (/api/<key>/?cmd=) and for SickRage's V2 API (/api/v2/swagger.json and /api/v2/series..., key
# in X-Api-Key), written from service/ecosystem/arr's BazarrAdapter and service/legacytv's
# LegacyTvAdapter; a wrong key is answered 401. SickRage's two APIs share one list of shows.
import re
from common import KEY, iso, jsonr, run

PORTS = {"bazarr": 16767, "sickbeard": 18082, "sickrage": 18083}


def bazarr():
    movies = [dict(radarrId=i, title=t, path=f"/data/movies/{t}", subtitles=[{"code2": "en", "name": "English", "forced": False, "hi": False}] if i != 2 else [],
                   missing_subtitles=[{"code2": "fr", "name": "French", "forced": False, "hi": False}] if i != 3 else [])
              for i, t in enumerate(["The Matrix", "Arrival", "Paddington in Peru"], 1)]
    episodes = [dict(sonarrSeriesId=s, sonarrEpisodeId=e, seriesTitle=st, title=f"Episode {n}", season=1, episode=n, subtitles=[], missing_subtitles=[{"code2": "en", "name": "English"}])
                for s, e, st, n in [(1, 1, "Severance", 1), (1, 2, "Severance", 2), (2, 5, "The Expanse", 1)]]
    history = [dict(id=1, radarrId=1, action="downloaded", language="en", message="English subtitles downloaded from opensubtitles", date=iso(-2))]

    def log(action, lang, **ids):
        history.insert(0, dict(id=len(history) + 1, action=action, language=lang, message=f"{action} {lang}".strip(), date=iso(), **ids))

    def page(rows, q):
        s, n = int(q.get("start", 0)), int(q.get("length", -1))
        return jsonr({"data": rows[s:s + n] if n >= 0 else rows[s:], "total": len(rows)})

    def handle(r):
        if r.header("X-Api-Key") != KEY:
            return jsonr({"message": "Unauthorized"}, 401)
        p, q, b = r.path.rstrip("/"), r.q, r.json or {}
        if p == "/api/system/status":
            return jsonr({"data": {"bazarr_version": "1.5.1", "sonarr_version": "4.0.11", "radarr_version": "5.14.0"}})
        if p in ("/api/movies/history", "/api/episodes/history"):
            key, field = ("radarrid", "radarrId") if "movies" in p else ("episodeid", "sonarrEpisodeId")
            return page([h for h in history if str(h.get(field)) == q.get(key)], q)
        rows, key = (movies, "radarrId") if p.startswith("/api/movies") else (episodes, "sonarrEpisodeId") if p.startswith("/api/episodes") else (None, None)
        if rows is None:
            return jsonr({"message": "Not found"}, 404)
        if r.method == "GET":
            for qk, f in (("radarrid[]", "radarrId"), ("episodeid[]", "sonarrEpisodeId"), ("seriesid[]", "sonarrSeriesId")):
                if qk in r.qs:
                    rows = [x for x in rows if str(x[f]) in r.qs[qk]]
            return page(rows, q)
        ident = b.get("radarrid") or b.get("episodeid")
        item = next((x for x in rows if str(x[key]) == str(ident)), None)
        if r.method != "PATCH" or item is None:
            return jsonr({"message": "Not found"}, 404)
        ids = {key: item[key]}
        if p.endswith("/subtitles"):  # a requested language is searched and downloaded
            lang = b.get("language", "en")
            found = [s for s in item["missing_subtitles"] if lang in (s["code2"], s["name"])]  # the app may send either
            item["missing_subtitles"] = [s for s in item["missing_subtitles"] if s not in found]
            item["subtitles"].append({**(found[0] if found else {"code2": lang, "name": lang}), "forced": bool(b.get("forced")), "hi": bool(b.get("hi"))})
            log("downloaded", lang, **ids)
        elif b.get("action") == "search-missing":
            for s in item["missing_subtitles"]:
                item["subtitles"].append(s)
                log("downloaded", s["code2"], **ids)
            item["missing_subtitles"] = []
        elif b.get("action") in ("scan-disk", "sync"):
            log(b["action"], "", **ids)
        else:
            return jsonr({"message": "Unknown action"}, 400)
        return 204, b""

    return handle, PORTS["bazarr"]


# V2's Swagger: the add and edit bodies' fields (components/schemas) and the episode search path.
V2_ADD = {"tvdb_id": "integer", "provider": "string", "location": "string", "quality": "string", "language": "string"}
V2_EDIT = {"paused": "boolean", "quality": "string", "language": "string"}


def body_of(schema):
    return {"requestBody": {"content": {"application/json": {"schema": {"$ref": f"#/components/schemas/{schema}"}}}}}


SWAGGER = {"openapi": "3.0.0", "paths": {
    "/api/v2/series": {"get": {}, "post": body_of("SeriesAdd")},
    "/api/v2/series/{seriesId}-{provider}": {"get": {}, "patch": body_of("SeriesEdit")},
    "/api/v2/series/{seriesId}-{provider}/episodes/s{season}e{episode}/search": {"post": {}},
}, "components": {"schemas": {name: {"type": "object", "properties": {f: {"type": t} for f, t in fields.items()}}
                              for name, fields in (("SeriesAdd", V2_ADD), ("SeriesEdit", V2_EDIT))}}}

HELP = {"show.addnew": (["location", "initial", "archive", "status", "lang", "flatten_folders"]), "show.pause": ["pause"], "show.setquality": ["initial", "archive"],
        "show.refresh": [], "show.update": [], "episode.search": ["season", "episode"]}


def legacy(product):
    ident = "tvdbid" if product == "sickbeard" else "series_id"
    shows = {str(t): dict(name=n, paused=p, status=s, quality="HD1080p", language="en", episodes=e) for t, n, p, s, e in
             [(371980, "Severance", False, "Continuing", 19), (280619, "The Expanse", False, "Ended", 62), (393199, "Slow Horses", True, "Continuing", 24)]}
    catalog = {"403245": "The Bear", "334824": "Dark", "393189": "Andor"}
    searches = []

    def ok(data=None, msg=""):
        return jsonr({"result": "success", "message": msg, "data": data if data is not None else {}})

    def record(k, v):
        return {"tvdb_id": int(k), "title": v["name"], "paused": v["paused"], "status": v["status"], "quality": v["quality"], "language": v["language"]}

    def v2(r):
        if r.header("X-Api-Key") != KEY:
            return jsonr({"error": "Unauthorized"}, 401)
        p, b = r.path.rstrip("/"), r.json or {}
        if p == "/api/v2/swagger.json":
            return jsonr(SWAGGER)
        if p == "/api/v2/series" and r.method == "GET":
            return jsonr([record(k, v) for k, v in shows.items()])
        if p == "/api/v2/series" and r.method == "POST":
            sid, unknown = str(b.get("tvdb_id", "")), set(b) - set(V2_ADD)
            if unknown or not sid.isdigit() or b.get("provider", "tvdb") != "tvdb":
                return jsonr({"error": f"Invalid series: {sorted(unknown) or sid}"}, 400)
            if sid in shows:
                return jsonr({"error": "Series already exists"}, 409)
            shows[sid] = dict(name=catalog.pop(sid, f"Show {sid}"), paused=False, status="Continuing", quality=b.get("quality", "SD"), language=b.get("language", "en"), episodes=0)
            return jsonr(record(sid, shows[sid]), 201)
        m = re.fullmatch(r"/api/v2/series/(\d+)-tvdb(/episodes/s(\d\d)e(\d\d)/search)?", p)
        show = shows.get(m.group(1)) if m else None
        if show is None:
            return jsonr({"error": "Series not found"}, 404)
        if m.group(2) and r.method == "POST":
            searches.append((m.group(1), int(m.group(3)), int(m.group(4))))
            return jsonr({"id": len(searches)}, 202)
        if r.method == "PATCH":
            kinds = {"boolean": bool, "string": str}
            wrong = [f for f, x in b.items() if f not in V2_EDIT or not isinstance(x, kinds[V2_EDIT[f]])]
            if wrong:
                return jsonr({"error": f"Invalid fields: {sorted(wrong)}"}, 400)
            show.update(b)
        return jsonr(record(m.group(1), show))

    def handle(r):
        if product == "sickrage" and r.path.startswith("/api/v2/"):
            return v2(r)
        m = re.fullmatch(r"/api/([^/]*)/?", r.path)
        if not m or m.group(1) != KEY:
            return jsonr({"result": "denied", "message": "Invalid API key"}, 401)
        a, cmd = r.q, r.q.get("cmd", "")
        if cmd == "help":
            sub = a.get("subject", "help")
            if sub not in HELP:
                return jsonr({"result": "failure", "message": "No such command", "data": {}})
            required = [ident] + (["series_provider_id"] if product == "sickrage" else []) if sub not in ("episode.search",) else [ident, "season"]
            return ok({"required": required, "optional": [x for x in HELP[sub] if x not in required]})
        if cmd == "shows":
            return ok([{ident: int(k), "name": v["name"], "show_name": v["name"], "paused": v["paused"], "status": v["status"], "quality": v["quality"]} for k, v in shows.items()])
        sid = a.get(ident, "")
        if cmd == "show.addnew":
            if sid in shows:
                return jsonr({"result": "failure", "message": "Show already exists", "data": {}})
            shows[sid] = dict(name=catalog.pop(sid, f"Show {sid}"), paused=False, status="Continuing", quality=a.get("initial", "SD"), language=a.get("lang", "en"), episodes=0)
            return ok({"name": shows[sid]["name"]}, f"{shows[sid]['name']} has been queued to be added")
        show = shows.get(sid)
        if show is None:
            return jsonr({"result": "failure", "message": "Show not found", "data": {}})
        if cmd == "show.pause":
            show["paused"] = a.get("pause") == "1"
            return ok({}, f"{show['name']} has been {'paused' if show['paused'] else 'unpaused'}")
        if cmd == "show.setquality":
            show["quality"] = a.get("initial") or a.get("quality") or show["quality"]
            return ok({}, f"{show['name']} quality has been changed")
        if cmd in ("show.refresh", "show.update"):
            return ok({}, f"{show['name']} has queued to be {'refreshed' if cmd == 'show.refresh' else 'updated'}")
        if cmd == "episode.search":
            searches.append((sid, a.get("season"), a.get("episode")))
            return ok({"id": len(searches)}, "Episode search queued")
        return jsonr({"result": "error", "message": "Unknown command", "data": {}})

    return handle, PORTS[product]


if __name__ == "__main__":
    run([bazarr(), legacy("sickbeard"), legacy("sickrage")])
