#!/usr/bin/env python3
"""
Stands in, on 127.0.0.1 only, for the outside servers the program talks to (one port per role):
  ersatz   8409  ErsatzTV server: /iptv/channels.m3u, /iptv/xmltv.xml, /iptv/channel/<n>.ts
  m3u      8481  plain M3U + XMLTV host: /playlist.m3u, /guide.xml, /media/<n>.ts
  xtream   8482  Xtream Codes panel: /player_api.php, /xmltv.php, /live|movie|series/<u>/<p>/<id>.<ext>
  stalker  8483  Stalker / MAG portal: /server/load.php (or /stalker_portal/server/load.php), /stream/...
  license  8484  licence server: POST /api/v1/license/activate|verify (always refused), /deactivate;
                 GET /api/v1/daily-theme (the day's theme from catalog.json)
  update   8485  update server: /downloads/windows/version.json and the .msi it names
Answers are built per request from catalog.json and the clock; every stream serves clip.ts.
Usage: python3 stubs/servers.py [--update CODE:NAME] [ROLE ...]   (all roles by default)
"""
import argparse, hashlib, json, re, secrets, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, unquote, urlsplit
from xml.sax.saxutils import escape, quoteattr

HERE = Path(__file__).resolve().parent
PORTS = {"ersatz": 8409, "m3u": 8481, "xtream": 8482, "stalker": 8483, "license": 8484, "update": 8485}
JSON, XML, TS = "application/json; charset=utf-8", "application/xml; charset=utf-8", "video/mp2t"
M3U = "audio/x-mpegurl; charset=utf-8"
CAT, CLIP, MSI, TOKENS = {}, b"", {}, {}  # filled by main(); TOKENS maps Stalker token -> MAC
PAGE = 10  # Stalker items per page


def reply(status, body, ctype=JSON):
    if not isinstance(body, (bytes, str)):
        body = json.dumps(body, ensure_ascii=False)
    return status, ctype, body.encode() if isinstance(body, str) else body


def groups(items):
    return list(dict.fromkeys(i["group"] for i in items))


def cat_id(items, item):
    return str(groups(items).index(item["group"]) + 1)


def find(kind, ident):
    return next((i for i in CAT[kind] if str(i["number" if kind == "channels" else "id"]) == str(ident)), None)


def programmes(ch, start, stop):
    """Back-to-back slots of ch["minutes"], aligned on the clock, so every request agrees."""
    slot = ch["minutes"] * 60
    t = int(start) // slot * slot
    while t < stop:
        show = ch["shows"][t // slot % len(ch["shows"])]
        yield t, t + slot, show, f"{show} sur {ch['name']}, épisode {t // slot % 1000}."
        t += slot


def m3u(stream_url, header=""):
    out = [f"#EXTM3U {header}".strip()]
    for c in CAT["channels"]:
        out += [f'#EXTINF:-1 tvg-id="{c["id"]}" tvg-chno="{c["number"]}" tvg-name="{c["name"]}" '
                f'group-title="{c["group"]}",{c["name"]}', stream_url.format(**c)]
    return "\n".join(out) + "\n"


def xmltv():
    now, fmt = time.time(), lambda t: time.strftime("%Y%m%d%H%M%S +0000", time.gmtime(t))
    out = ['<?xml version="1.0" encoding="UTF-8"?>', '<tv generator-info-name="calvivo-stubs">']
    out += [f'<channel id={quoteattr(c["id"])}><display-name>{escape(c["name"])}</display-name></channel>'
            for c in CAT["channels"]]
    for c in CAT["channels"]:
        for start, stop, title, desc in programmes(c, now - 2 * 3600, now + 24 * 3600):
            out.append(f'<programme channel={quoteattr(c["id"])} start="{fmt(start)}" stop="{fmt(stop)}">'
                       f'<title>{escape(title)}</title><desc>{escape(desc)}</desc>'
                       f'<category>{escape(c["group"])}</category></programme>')
    return "\n".join(out + ["</tv>"]) + "\n"


def ersatz(h, path, q):
    if path == "/iptv/channels.m3u":
        return reply(200, m3u(h.base + "/iptv/channel/{number}.ts", f'url-tvg="{h.base}/iptv/xmltv.xml"'), M3U)
    if path == "/iptv/xmltv.xml":
        return reply(200, xmltv(), XML)
    m = re.fullmatch(r"/iptv/channel/(\d+)\.ts", path)
    if m and find("channels", m[1]):
        return reply(200, CLIP, TS)


def plain(h, path, q):
    if path == "/playlist.m3u":
        return reply(200, m3u(h.base + "/media/{number}.ts"), M3U)
    if path == "/guide.xml":
        return reply(200, xmltv(), XML)
    m = re.fullmatch(r"/media/(\d+)\.ts", path)
    if m and find("channels", m[1]):
        return reply(200, CLIP, TS)


def xtream(h, path, q):
    m = re.fullmatch(r"/(live|movie|series)/([^/]+)/([^/]+)/(\d+)\.\w+", path)
    user, password = (unquote(m[2]), unquote(m[3])) if m else (q.get("username", ""), q.get("password", ""))
    if user not in CAT["xtream_accounts"] or CAT["xtream_accounts"][user] != password:
        if path == "/player_api.php":
            return reply(200, {"user_info": {"auth": 0}})
        return reply(401, "Identifiants refusés", "text/plain") if m or path == "/xmltv.php" else None
    if m:
        episodes = [e for s in CAT["series"] for eps in s["seasons"].values() for e in eps]
        known = {"live": find("channels", m[4]), "movie": find("movies", m[4]), "series": int(m[4]) in episodes}
        return reply(200, CLIP, TS) if known[m[1]] else None
    if path == "/xmltv.php":
        return reply(200, xmltv(), XML)
    if path != "/player_api.php":
        return None
    chans, movies, series = CAT["channels"], CAT["movies"], CAT["series"]
    cats = lambda items: [{"category_id": str(n + 1), "category_name": g, "parent_id": 0} for n, g in enumerate(groups(items))]
    action = q.get("action", "")
    if action in ("get_live_categories", "get_vod_categories", "get_series_categories"):
        return reply(200, cats({"get_live_categories": chans, "get_vod_categories": movies}.get(action, series)))
    if action == "get_live_streams":
        return reply(200, [{"num": c["number"], "name": c["name"], "stream_type": "live", "stream_id": c["number"],
                            "stream_icon": "", "epg_channel_id": c["id"], "category_id": cat_id(chans, c)} for c in chans])
    if action == "get_vod_streams":
        return reply(200, [{"num": n + 1, "name": v["name"], "stream_type": "movie", "stream_id": v["id"], "stream_icon": "",
                            "rating": v["rating"], "category_id": cat_id(movies, v), "container_extension": "ts"}
                           for n, v in enumerate(movies)])
    if action == "get_series":
        return reply(200, [{"num": n + 1, "name": s["name"], "series_id": s["id"], "cover": "", "plot": s["plot"],
                            "rating": s["rating"], "releaseDate": s["year"], "category_id": cat_id(series, s)}
                           for n, s in enumerate(series)])
    if action == "get_series_info":
        s = find("series", q.get("series_id", ""))
        if not s:
            return reply(200, {"info": [], "episodes": []})
        return reply(200, {"info": {"name": s["name"], "plot": s["plot"]}, "episodes": {
            season: [{"id": str(e), "episode_num": n + 1, "title": f"{s['name']} S{season}E{n + 1}",
                      "container_extension": "ts"} for n, e in enumerate(eps)] for season, eps in s["seasons"].items()}})
    if action:
        return reply(200, [])
    return reply(200, {"user_info": {"auth": 1, "username": user, "status": "Active"},
                       "server_info": {"url": "127.0.0.1", "port": str(PORTS["xtream"])}})


def stalker(h, path, q):
    m = re.fullmatch(r"/stream/(itv|vod)/(\d+)\.ts", path)
    if m:
        known = find("channels", m[2]) if m[1] == "itv" else find("movies", m[2]) or find("series", m[2])
        return reply(200, CLIP, TS) if known and q.get("play_token") in TOKENS else reply(403, "Lien refusé", "text/plain")
    if path not in ("/server/load.php", "/stalker_portal/server/load.php"):
        return None
    cookie = dict(p.strip().split("=", 1) for p in h.headers.get("Cookie", "").split(";") if "=" in p)
    mac = cookie.get("mac", "").upper()
    if mac not in CAT["stalker_macs"]:
        return reply(403, {"js": {"error": f"MAC {mac or '(aucune)'} non autorisée sur ce portail"}})
    kind, action = q.get("type", ""), q.get("action", "")
    js = lambda v: reply(200, {"js": v})
    if (kind, action) == ("stb", "handshake"):
        token = secrets.token_hex(16)
        TOKENS[token] = mac
        return js({"token": token})
    token = h.headers.get("Authorization", "").removeprefix("Bearer ").strip() or cookie.get("token", "")
    if TOKENS.get(token) != mac:
        return reply(401, "Authorization failed.", "text/plain")
    chans, now = CAT["channels"], time.time()
    items = CAT["movies"] if kind == "vod" else CAT["series"]
    p = int(q.get("p") or 1)
    page = lambda rows: {"total_items": len(rows), "max_page_items": PAGE, "cur_page": p, "data": rows[(p - 1) * PAGE:p * PAGE]}
    live = lambda c: {"id": str(c["number"]), "number": c["number"], "name": c["name"], "logo": "", "xmltv_id": c["id"],
                      "tv_genre_id": cat_id(chans, c), "cmd": f"ffrt http://localhost/ch/{c['number']}_"}
    od = lambda i: {"id": str(i["id"]), "name": i["name"], "category_id": cat_id(items, i), "is_series": int(kind == "series"),
                    "screenshot_uri": "", "cmd": f"/media/file_{i['id']}.mpg", "year": i["year"], "rating_imdb": i["rating"],
                    "time": i.get("minutes", 0), "description": i["plot"]}
    epg = lambda c, start, stop: [{"ch_id": str(c["number"]), "start_timestamp": a, "stop_timestamp": b, "name": t,
                                   "descr": d, "category": c["group"]} for a, b, t, d in programmes(c, start, stop)]
    if (kind, action) == ("stb", "get_profile"):
        return js({"mac": mac, "status": 0, "stb_type": q.get("stb_type", "")})
    if action in ("get_genres", "get_categories"):
        return js([{"id": "*", "title": "Tout"}] + [{"id": str(n + 1), "title": g}
                                                    for n, g in enumerate(groups(chans if kind == "itv" else items))])
    if (kind, action) in (("itv", "get_all_channels"), ("itv", "get_ordered_list")):
        return js(page([live(c) for c in chans]))
    if (kind, action) == ("itv", "get_epg_info"):
        hours = int(q.get("period", "24"))
        return js({"data": {str(c["number"]): epg(c, now - 2 * 3600, now + hours * 3600) for c in chans}})
    if (kind, action) == ("itv", "get_short_epg"):
        c = find("channels", q.get("ch_id", ""))
        return js(epg(c, now, now + 48 * 3600)[:int(q.get("size", "10"))] if c else [])
    if kind in ("vod", "series") and action == "get_ordered_list":
        rows = [od(i) for i in items if q.get("movie_id") in (None, str(i["id"]))]
        return js(page(rows))
    if action == "create_link":
        m = re.search(r"/ch/(\d+)" if kind == "itv" else r"file_(\d+)", q.get("cmd", ""))
        target = m and (find("channels", m[1]) if kind == "itv" else find("movies", m[1]) or find("series", m[1]))
        return js({"cmd": f"ffmpeg {h.base}/stream/{kind}/{m[1]}.ts?play_token={token}" if target else ""})
    return js([])


def licence(h, path, q):
    if h.command == "GET" and path == "/api/v1/daily-theme":
        theme = CAT["daily_themes"][time.localtime().tm_yday % len(CAT["daily_themes"])]
        return reply(200, {"daily_theme": {"daily_theme_server_enabled": True,
                                           **{f"daily_theme_{k}": v for k, v in theme.items()}}})
    if h.command != "POST" or path not in {f"/api/v1/license/{a}" for a in ("activate", "verify", "deactivate")}:
        return None
    try:
        body = json.loads(h.rfile.read(int(h.headers.get("Content-Length", "0"))) or b"{}")
    except ValueError:
        body = {}
    if path.endswith("/deactivate"):
        return reply(200, {"message": "Poste libéré."})
    # Never valid; the message leaves out the words the client reads as a suspension.
    why = "Numéro de série refusé" if str(body.get("serial_number", "")).strip() else "Aucun numéro de série fourni"
    return reply(200, {"valid": False, "message": f"{why} — version Démo (2 canaux)."})


def update(h, path, q):
    if path == "/downloads/windows/version.json":
        return reply(200, {"version_code": MSI["code"], "version_name": MSI["name"],
                           "download_url": f"{h.base}/downloads/windows/{MSI['file'].name}",
                           "release_notes": f"Version {MSI['name']} (serveur de mise à jour local).",
                           "file_size": len(MSI["data"]), "sha256": hashlib.sha256(MSI["data"]).hexdigest()})
    if path == f"/downloads/windows/{MSI['file'].name}":
        return reply(200, MSI["data"], "application/x-msi")


ROLES = {"ersatz": ersatz, "m3u": plain, "xtream": xtream, "stalker": stalker, "license": licence, "update": update}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        self.base = f"http://127.0.0.1:{self.server.server_port}"
        status, ctype, body = ROLES[self.server.role](self, url.path, {k: v[0] for k, v in parse_qs(url.query).items()}) \
            or reply(404, "Not found", "text/plain")
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        try:
            self.wfile.write(body)
        except (BrokenPipeError, ConnectionResetError):  # probes read only the start of a body
            pass

    do_POST = do_GET


def main():
    ap = argparse.ArgumentParser(description="Loopback stand-ins for the program's servers.")
    ap.add_argument("--update", default="34:1.7.9", help="version the update server offers, CODE:NAME")
    ap.add_argument("roles", nargs="*", metavar="ROLE", help="any of: " + ", ".join(ROLES))
    args = ap.parse_args()
    if set(args.roles) - set(ROLES):
        ap.error(f"unknown role: {' '.join(set(args.roles) - set(ROLES))}")
    global CLIP
    CAT.update(json.loads((HERE / "catalog.json").read_text("utf-8")))
    CLIP = (HERE / "clip.ts").read_bytes()
    code, name = args.update.split(":", 1)
    # An installer that passes the client's checks: OLE magic, over 10 MB; size and hash come from it.
    msi = HERE / "var" / f"CalviVo-PC-Setup-{name}.msi"
    msi.parent.mkdir(exist_ok=True)
    msi.write_bytes(bytes.fromhex("D0CF11E0A1B11AE1") + name.encode().ljust(10_500_000, b"\0"))
    MSI.update(code=int(code), name=name, file=msi, data=msi.read_bytes())
    for role in args.roles or ROLES:
        server = ThreadingHTTPServer(("127.0.0.1", PORTS[role]), Handler)
        server.role = role
        threading.Thread(target=server.serve_forever, daemon=True).start()
        print(f"{role:8} http://127.0.0.1:{PORTS[role]}", flush=True)
    try:
        threading.Event().wait()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
