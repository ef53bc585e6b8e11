# Stand-in (not the real product) for TMDB's API v3 (api_key=) and Trakt's API (trakt-api-key header),
# written from service/discovery's TMDB and Trakt clients. It serves HTTPS on 127.0.0.1:443 with
# the script's certificate and picks the service by Host: api.themoviedb.org or api.trakt.tv.
import re, sys
from common import KEY, iso, jsonr, serve
import threading

MOVIES = [(603, "The Matrix", "1999-03-31", [28, 878], 8.2), (329865, "Arrival", "2016-11-10", [18, 878], 7.6), (78, "Blade Runner", "1982-06-25", [878, 18], 7.9),
          (348, "Alien", "1979-05-25", [27, 878], 8.1), (1170608, "Dune: Part Three", "2027-01-03", [878, 12], 0.0), (516729, "Paddington in Peru", "2026-12-17", [35, 10751], 7.0)]
SHOWS = [(95396, "Severance", "2022-02-17", [18, 9648], 8.4, 371980), (63639, "The Expanse", "2015-12-14", [10765, 18], 8.1, 280619),
         (83867, "Andor", "2022-09-21", [10765, 18], 8.2, 393189), (136315, "The Bear", "2022-06-23", [35, 18], 8.1, 403245)]
MEDIA = {("movie", m[0]): dict(id=m[0], title=m[1], original_title=m[1], release_date=m[2], genre_ids=m[3], vote_average=m[4], vote_count=1000 + m[0] % 977,
                               overview=f"{m[1]}.", poster_path=f"/m{m[0]}.jpg", backdrop_path=f"/b{m[0]}.jpg", media_type="movie", imdb_id=f"tt{m[0]:07d}") for m in MOVIES}
MEDIA.update({("tv", s[0]): dict(id=s[0], name=s[1], original_name=s[1], first_air_date=s[2], genre_ids=s[3], vote_average=s[4], vote_count=500 + s[0] % 733,
                                 overview=f"{s[1]}.", poster_path=f"/t{s[0]}.jpg", backdrop_path=f"/tb{s[0]}.jpg", media_type="tv", tvdb_id=s[5]) for s in SHOWS})
TRAKT = {"watchlist": {"movies": [], "episodes": []}, "history": {"movies": [], "episodes": []}, "collection": {"movies": [], "episodes": []}}


def pagej(rows, q):
    p = int(q.get("page", 1))
    return jsonr({"page": p, "total_pages": max(1, -(-len(rows) // 20)), "total_results": len(rows), "results": rows[(p - 1) * 20:p * 20]})


def tmdb(r):
    q = r.q
    if q.get("api_key") != KEY:
        return jsonr({"success": False, "status_code": 7, "status_message": "Invalid API key: You must be granted a valid key."}, 401)
    p = r.path
    kinds = lambda k: [v for (t, _), v in MEDIA.items() if t == k]
    m = re.fullmatch(r"/3/(?:trending/(movie|tv)/day|(movie|tv)/popular)", p)
    if m:
        k = m.group(1) or m.group(2)
        return pagej(sorted(kinds(k), key=lambda x: -x["vote_average"]), q)
    if p == "/3/movie/now_playing":
        return pagej([x for x in kinds("movie") if iso(-60) <= x["release_date"] <= iso()], q)
    if p == "/3/movie/upcoming":
        return pagej([x for x in kinds("movie") if x["release_date"] > iso()[:10]], q)
    if p == "/3/tv/airing_today":
        return pagej([x for x in kinds("tv") if x["id"] in (95396, 136315)], q)
    m = re.fullmatch(r"/3/(search|discover)/(movie|tv|multi)", p)
    if m:
        rows = list(MEDIA.values()) if m.group(2) == "multi" else kinds(m.group(2))
        text = q.get("query", "").lower()
        rows = [x for x in rows if text in (x.get("title") or x.get("name")).lower()]
        for g in filter(None, re.split(r"[,|]", q.get("with_genres", ""))):
            rows = [x for x in rows if int(g) in x["genre_ids"]]
        return pagej(rows, q)
    m = re.fullmatch(r"/3/(movie|tv)/(\d+)(?:/(.+))?", p)
    x = MEDIA.get((m.group(1), int(m.group(2)))) if m else None
    if not x:
        return jsonr({"success": False, "status_code": 34, "status_message": "The resource you requested could not be found."}, 404)
    child, title = m.group(3), x.get("title") or x.get("name")
    if child is None:
        return jsonr(x)
    if child == "credits":
        return jsonr({"id": x["id"], "cast": [{"id": x["id"] * 10 + i, "name": f"Actor {i} of {title}", "character": f"Role {i}", "profile_path": None} for i in (1, 2)],
                      "crew": [{"id": x["id"] * 10 + 9, "name": f"Director of {title}", "job": "Director"}]})
    if child == "videos":
        return jsonr({"id": x["id"], "results": [{"id": f"v{x['id']}", "name": f"{title} Official Trailer", "site": "YouTube", "key": f"k{x['id']}", "type": "Trailer", "official": True}]})
    if child == "external_ids":
        return jsonr({"id": x["id"], "imdb_id": x.get("imdb_id"), "tvdb_id": x.get("tvdb_id")})
    if child == "watch/providers":
        return jsonr({"id": x["id"], "results": {"US": {"link": f"https://www.themoviedb.org/{m.group(1)}/{x['id']}/watch", "flatrate": [{"provider_id": 8, "provider_name": "Netflix", "logo_path": "/n.jpg"}],
                                                       "rent": [], "buy": [{"provider_id": 2, "provider_name": "Apple TV", "logo_path": "/a.jpg"}]}}})
    if child == "reviews":
        return pagej([{"id": f"r{x['id']}", "author": "critic", "author_details": {"username": "critic", "rating": x["vote_average"]},
                       "content": f"A review of {title}.", "url": None, "created_at": iso(-10), "updated_at": iso(-9)}], q)
    if child in ("similar", "recommendations"):
        return pagej([y for y in kinds(m.group(1)) if y is not x and set(y["genre_ids"]) & set(x["genre_ids"])], q)
    return jsonr({"success": False, "status_code": 34, "status_message": "The resource you requested could not be found."}, 404)


def trakt(r):
    if r.header("trakt-api-key") != KEY:
        return jsonr({"error": "invalid api key"}, 401)
    m = re.fullmatch(r"/users/([A-Za-z0-9._-]+)/watching", r.path)
    if m and r.method == "GET":
        seen = TRAKT["history"]["episodes"] + TRAKT["history"]["movies"]
        if any(i.get("ids", {}).get("trakt") == 73640 for i in seen):  # the episode being watched was marked watched
            return 204, b""
        return jsonr({"expires_at": iso(0.02), "started_at": iso(-0.01), "action": "scrobble", "type": "episode",
                      "episode": {"season": 2, "number": 3, "title": "Who Is Alive?", "ids": {"trakt": 73640, "tvdb": 8765432}},
                      "show": {"title": "Severance", "year": 2022, "ids": {"trakt": 150912, "tmdb": 95396, "tvdb": 371980}}})
    m = re.fullmatch(r"/sync/(watchlist|history|collection)(/remove)?", r.path)
    if m and r.method == "POST":
        lists, counts = TRAKT[m.group(1)], {}
        for kind in ("movies", "episodes"):
            for item in (r.json or {}).get(kind, []):
                # Trakt matches an item by any of its ids, as the remove calls carry fewer ids than the adds may.
                have = [i for i in lists[kind] if any(i.get("ids", {}).get(k) == v for k, v in item.get("ids", {}).items())]
                if m.group(2):
                    lists[kind][:] = [i for i in lists[kind] if i not in have]
                    counts[kind] = counts.get(kind, 0) + len(have)
                elif not have:
                    lists[kind].append(item)
                    counts[kind] = counts.get(kind, 0) + 1
        out = {"movies": counts.get("movies", 0), "episodes": counts.get("episodes", 0)}
        return jsonr({"deleted" if m.group(2) else "added": out, "not_found": {"movies": [], "episodes": []}}, 200 if m.group(2) else 201)
    return jsonr({"error": "not found"}, 404)


def handle(r):
    host = (r.header("Host") or "").split(":")[0]
    return tmdb(r) if host == "api.themoviedb.org" else trakt(r) if host == "api.trakt.tv" else jsonr({"error": "unknown host"}, 421)


if __name__ == "__main__":
    serve(handle, int(sys.argv[2]) if len(sys.argv) > 2 else 443, certfile=sys.argv[1])
    threading.Event().wait()
