# Stand-in (not the real product) for a Newznab indexer, Jackett (Torznab) and NZBHydra2, written
# from service/indexer: t=caps, t=search|tvsearch|movie with q, t=get, and the
# /api/details/get page each item's comments link names; apikey= checked, a wrong key answered
# with the Newznab error document.
import hashlib
from email.utils import formatdate
from html import escape
from common import KEY, epoch, run

PORTS = {"newznab": 15001, "jackett": 19117, "nzbhydra2": 15076}
TITLES = [("The.Matrix.1999.1080p.BluRay.x264-GRP", 2040, 8000), ("Arrival.2016.2160p.WEB-DL.DDP5.1", 2045, 15000),
          ("Severance.S02E01.1080p.WEB.h264-GRP", 5040, 2000), ("Severance.S02E02.1080p.WEB.h264-GRP", 5040, 2100),
          ("The.Expanse.S01E01.720p.HDTV", 5030, 900), ("Radiohead-OK.Computer-FLAC-1997", 3040, 450)]


def make(kind):
    port, torrent = PORTS[kind], kind == "jackett"
    releases = [dict(id=hashlib.sha1(f"{kind}{t}".encode()).hexdigest()[:16], title=t, cat=c, size=s << 20, grabs=i, date=epoch(-i))
                for i, (t, c, s) in enumerate(TITLES, 1)]
    ns = "torznab" if torrent else "newznab"

    def item(x, base):
        link = f"{base}?t=get&id={x['id']}"  # no key: the app refuses keyed links and adds its own
        attrs = {"category": x["cat"], "size": x["size"], "grabs": x["grabs"]}
        if torrent:
            attrs.update(seeders=20 - x["grabs"], peers=25 - x["grabs"], infohash=hashlib.sha1(x["id"].encode()).hexdigest())
            attrs["magneturl"] = f"magnet:?xt=urn:btih:{attrs['infohash']}&dn={x['title']}"
        if kind == "nzbhydra2":
            attrs.update(hydraIndexerName="NZBgeek", hydraIndexerScore=0)
        return (f"<item><title>{escape(x['title'])}</title><guid isPermaLink=\"false\">{x['id']}</guid><link>{escape(link)}</link>"
                f"<comments>{escape(base)}/details/get?id={x['id']}</comments><pubDate>{formatdate(x['date'])}</pubDate>"
                f"<size>{x['size']}</size><category>{x['cat']}</category>"
                f"<enclosure url=\"{escape(link)}\" length=\"{x['size']}\" type=\"{'application/x-bittorrent' if torrent else 'application/x-nzb'}\"/>"
                + "".join(f"<{ns}:attr name=\"{k}\" value=\"{escape(str(v))}\"/>" for k, v in attrs.items()) + "</item>")

    def handle(r):
        # Links name the origin the request came to: the TLS front passes its scheme and host on.
        base = f"{r.header('X-Forwarded-Proto') or 'http'}://{r.header('X-Forwarded-Host') or r.header('Host')}/api"
        xml = lambda body: (200, '<?xml version="1.0" encoding="UTF-8"?>\n' + body, "application/xml")
        if r.q.get("apikey") != KEY:
            return xml('<error code="100" description="Incorrect user credentials: wrong api key"/>')
        if r.path.endswith("/details/get"):  # the <comments> page each item links to
            x = next((x for x in releases if x["id"] == r.q.get("id")), None)
            return (200, f"{x['title']}\nIndexer: NZBgeek\nSize: {x['size']}\nGrabs: {x['grabs']}\n", "text/plain") if x else (404, "Not found", "text/plain")
        if not r.path.rstrip("/").endswith("/api"):
            return 404, "Not found", "text/plain"
        t = r.q.get("t", "")
        if t == "caps":
            return xml(f'<caps><server title="{kind} stand-in" version="1.0"/><limits max="100" default="100"/><searching>'
                       '<search available="yes" supportedParams="q"/><tv-search available="yes" supportedParams="q,season,ep"/>'
                       '<movie-search available="yes" supportedParams="q,imdbid"/><audio-search available="yes" supportedParams="q"/></searching>'
                       '<categories><category id="2000" name="Movies"><subcat id="2040" name="Movies/HD"/><subcat id="2045" name="Movies/UHD"/></category>'
                       '<category id="3000" name="Audio"><subcat id="3040" name="Audio/Lossless"/></category>'
                       '<category id="5000" name="TV"><subcat id="5030" name="TV/SD"/><subcat id="5040" name="TV/HD"/></category></categories></caps>')
        if t == "get":
            x = next((x for x in releases if x["id"] == r.q.get("id")), None)
            if not x:
                return xml('<error code="300" description="No such item"/>')
            x["grabs"] += 1
            if torrent:
                info = f"d6:lengthi{x['size']}e4:name{len(x['title'])}:{x['title']}12:piece lengthi262144e6:pieces20:{'0' * 20}e"
                return 200, f"d8:announce22:http://127.0.0.1/annc4:info{info}e", "application/x-bittorrent"
            return (200, f'<?xml version="1.0"?><nzb xmlns="http://www.newzbin.com/DTD/2003/nzb"><file poster="stub" date="{x["date"]}" subject="{escape(x["title"])}">'
                         f'<groups><group>alt.binaries.test</group></groups><segments><segment bytes="{x["size"]}" number="1">{x["id"]}@stub</segment></segments></file></nzb>',
                    "application/x-nzb")
        if t in ("search", "tvsearch", "movie", "music"):
            words = r.q.get("q", "").lower().split()
            cats = {c for c in r.q.get("cat", "").split(",") if c}
            top = {"tvsearch": "5", "movie": "2", "music": "3"}.get(t, "")
            rows = [x for x in releases if all(w in x["title"].lower().replace(".", " ") for w in words) and str(x["cat"]).startswith(top)
                    and (not cats or str(x["cat"]) in cats or str(x["cat"])[0] + "000" in cats)]
            off, lim = int(r.q.get("offset") or 0), int(r.q.get("limit") or 100)
            return xml(f'<rss version="2.0" xmlns:atom="http://www.w3.org/2005/Atom" xmlns:{ns}="http://{ns}.com/schemas/feed"><channel>'
                       f'<title>{kind}</title><{ns}:response offset="{off}" total="{len(rows)}"/>' + "".join(item(x, base) for x in rows[off:off + lim]) + "</channel></rss>")
        return xml('<error code="202" description="No such function"/>')

    return handle, port


if __name__ == "__main__":
    run([make(k) for k in PORTS])
