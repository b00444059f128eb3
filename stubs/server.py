#!/usr/bin/env python3
"""Stand-in for the services the app talks to, which cannot be had here: the IPTV server (its player API, XMLTV
guide, streams, chat, notices and APK list), the movie catalogue, the movie database and the video site.

    python3 stubs/server.py PORT

Serves them all on 127.0.0.1:PORT from the plain data in stubs/data.json; the app is pointed at it by its settings
(server_url = http://127.0.0.1:PORT, catalogue_url = .../catalogue, moviedb_url = .../moviedb, videosite_url =
.../videosite). Each request is logged on stdout as "METHOD path status". As an HTTP proxy it also answers the
retro games' HTTPS downloads itself, in TLS with the self-signed certificate downloads.pem.
"""
import json
import os
import ssl
import sys
import threading
import time
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "data.json"), encoding="utf-8") as f:
    DATA = json.load(f)
with open(os.path.join(HERE, "cover.png"), "rb") as f:
    COVER = f.read()

# one MPEG-TS packet with no payload (sync byte, null PID), repeated: the stand-in's media segment
TS_SEGMENT = (b"\x47\x1f\xff\x10" + b"\xff" * 184) * 20
POSTS = {stream: list(posts) for stream, posts in DATA["posts"].items()}
POSTS_LOCK = threading.Lock()
TLS = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
TLS.load_cert_chain(os.path.join(HERE, "downloads.pem"), os.path.join(HERE, "downloads.key"))


def user(query):
    name, password = query.get("username", ""), query.get("password", "")
    return next((u for u in DATA["users"] if u["username"] == name and u["password"] == password), None)


def by_category(items, query):
    category = query.get("category_id")
    return [i for i in items if category is None or i["category_id"] == category]


def guide_base():
    """Half an hour ago, to the minute: a programme at offset 0 of an hour's length airs for the next 30 minutes."""
    now = int(time.time())
    return now - now % 60 - 1800


def xmltv_time(seconds):
    return datetime.fromtimestamp(seconds, timezone.utc).strftime("%Y%m%d%H%M%S +0000")


def escape(text):
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace('"', "&quot;")


def guide():
    """The XMLTV guide around now: each programme's offset from guide_base() and its length are minutes; an empty
    description is left out, as XMLTV allows."""
    base = guide_base()
    lines = ['<?xml version="1.0" encoding="UTF-8"?>', "<tv>"]
    names = {s["epg_channel_id"]: s["name"] for s in DATA["live_streams"]}
    for channel in DATA["guide"]:
        lines.append('<channel id="%s"><display-name>%s</display-name></channel>' % (channel, escape(names[channel])))
    for channel, programmes in DATA["guide"].items():
        for offset, length, title, desc in programmes:
            start = base + offset * 60
            lines.append('<programme start="%s" stop="%s" channel="%s"><title>%s</title>%s</programme>'
                         % (xmltv_time(start), xmltv_time(start + length * 60), channel, escape(title),
                            "<desc>%s</desc>" % escape(desc) if desc else ""))
    lines.append("</tv>")
    return "\n".join(lines)


def cover_url(host, name, cover_host=None):
    """Covers of series and seasons name the media hosts that the app rewrites to the server's address."""
    if not name:
        return ""
    port = host.rsplit(":", 1)[1]
    return "http://%s/covers/%s" % (host if cover_host is None else "%s:%s" % (cover_host, port), name)


def live_stream(s):
    return {"num": s["num"], "name": s["name"], "stream_type": "live", "stream_id": s["stream_id"], "stream_icon": "",
            "epg_channel_id": s["epg_channel_id"], "added": "1735689600", "category_id": s["category_id"],
            "custom_sid": "", "tv_archive": s["tv_archive"], "direct_source": "",
            "tv_archive_duration": "3" if s["tv_archive"] == "1" else "0"}


def vod_stream(v, host):
    return {"num": v["num"], "name": v["name"], "stream_type": "movie", "stream_id": v["stream_id"],
            "stream_icon": cover_url(host, v["cover"]), "rating": v["rating"], "rating_5based": v["rating_5based"],
            "added": v["added"], "category_id": v["category_id"], "container_extension": v["container_extension"],
            "custom_sid": "", "direct_source": ""}


def series_entry(s, host):
    return {"num": s["num"], "name": s["name"], "series_id": s["series_id"], "category_id": s["category_id"],
            "cover": cover_url(host, s["cover"], "media.example"), "rating": s["rating"],
            "rating_5based": s["rating_5based"]}


def series_info(s, host):
    seasons, episodes = [], {}
    for number, season in s["seasons"].items():
        seasons.append({"id": s["series_id"] + number, "name": "Season " + number, "season_number": number,
                        "episode_count": str(len(season)), "air_date": "2024-0%s-01" % number, "overview": "",
                        "cover": cover_url(host, s["cover"], "media-host.example"), "cover_big": ""})
        episodes[number] = [{"id": e[0], "episode_num": i + 1, "title": e[1], "container_extension": e[2],
                             "info": {"movie_image": cover_url(host, s["cover"]), "plot": e[3],
                                      "releasedate": "2024-0%s-%02d" % (number, i + 1)}}
                            for i, e in enumerate(season)]
    return {"seasons": seasons, "info": {"name": s["name"]}, "episodes": episodes}


def player_api(query, host):
    """The player API: the account without an action, else the action's list, filtered by category_id."""
    account = user(query)
    action = query.get("action")
    if account is None:
        return (200 if action is None else 401), {"user_info": {"auth": 0}}
    if action is None:
        now = int(time.time())
        info = dict(account, auth=1, message="", active_cons="0",
                    allowed_output_formats=["m3u8", "ts"])
        return 200, {"user_info": info, "server_info": {
            "url": host.rsplit(":", 1)[0], "port": host.rsplit(":", 1)[1], "https_port": "", "server_protocol": "http",
            "rtmp_port": "", "timezone": "UTC", "timestamp_now": now,
            "time_now": datetime.fromtimestamp(now, timezone.utc).strftime("%Y-%m-%d %H:%M:%S")}}
    if account["status"] != "Active":
        return 403, {"user_info": {"auth": 1, "status": account["status"]}}
    if action == "get_live_categories":
        return 200, DATA["live_categories"]
    if action == "get_live_streams":
        return 200, [live_stream(s) for s in by_category(DATA["live_streams"], query)]
    if action == "get_vod_categories":
        return 200, DATA["vod_categories"]
    if action == "get_vod_streams":
        return 200, [vod_stream(v, host) for v in by_category(DATA["vod_streams"], query)]
    if action == "get_series_categories":
        return 200, DATA["series_categories"]
    if action == "get_series":
        return 200, [series_entry(s, host) for s in by_category(DATA["series"], query)]
    if action == "get_series_info":
        found = [s for s in DATA["series"] if s["series_id"] == query.get("series_id")]
        return (200, series_info(found[0], host)) if found else (404, {"error": "unknown series"})
    return 400, {"error": "unknown action"}


def media(path, query):
    """Bytes of a stream, a film, an episode or an APK; None for what is not known."""
    parts = path.strip("/").split("/")
    streams = {s["stream_id"] for s in DATA["live_streams"]}
    films = {v["stream_id"] + "." + v["container_extension"] for v in DATA["vod_streams"]}
    episodes = {e[0] + "." + e[2] for s in DATA["series"] for season in s["seasons"].values() for e in season}
    account = user({"username": parts[1], "password": parts[2]}) if len(parts) == 4 else None
    if parts[0] == "live" and account and parts[3].endswith(".m3u8") and parts[3][:-5] in streams:
        return "application/vnd.apple.mpegurl", (
            "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n"
            "#EXTINF:10.0,\n/segments/%s.ts\n" % parts[3][:-5]).encode()
    if parts[0] == "segments" and len(parts) == 2 and parts[1][:-3] in streams:
        return "video/mp2t", TS_SEGMENT
    if path == "/streaming/timeshift.php" and user(query) and query.get("stream") in streams \
            and query.get("start") and query.get("duration", "").isdigit():
        # the app plays a timeshift URL as a progressive file: the stream's segment itself
        return "video/mp2t", TS_SEGMENT
    if parts[0] == "movie" and account and parts[3] in films or parts[0] == "series" and account and parts[3] in episodes:
        return "video/mp4", b"\x00\x00\x00\x18ftypmp42" + parts[3].encode()
    if parts[0] == "apks" and len(parts) == 2 and parts[1] in DATA["apks"] \
            or path in ("/wizard/APKS/RetroArch_aarch64.apk", "/apk/signed_ZalvoNor.apk"):
        return "application/vnd.android.package-archive", b"PK\x05\x06" + b"\x00" * 18
    return None


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.0"

    def log_message(self, fmt, *args):
        pass

    def reply(self, status, body, content_type="application/json; charset=utf-8"):
        if not isinstance(body, bytes):
            body = (body if isinstance(body, str) else json.dumps(body)).encode("utf-8")
        # logged before the answer leaves, so whoever reads the answer finds the request in the log
        print("%s %s %d" % (self.command, self.path, status), flush=True)
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        # a request through a proxy names the whole URL: only its path and query count
        url = urlsplit(self.path)
        path = url.path
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        host = self.headers.get("Host", "127.0.0.1:%d" % self.server.server_port)
        if ":" not in host:
            host += ":%d" % self.server.server_port
        keys = DATA["keys"]
        if path == "/player_api.php":
            return self.reply(*player_api(query, host))
        if path == "/xmltv.php":
            return self.reply(200, guide(), "application/xml; charset=utf-8") if user(query) \
                else self.reply(401, "", "text/plain")
        if path == "/chat.php":
            with POSTS_LOCK:
                return self.reply(200, POSTS.get(query.get("stream_id", ""), []))
        if path == "/notices.php":
            return self.reply(200, DATA["notices"])
        if path == "/apk_list.php":
            return self.reply(200, [{"name": "http://%s/apks/%s" % (host, apk)} for apk in DATA["apks"]])
        if path.startswith("/covers/"):
            names = {v["cover"] for v in DATA["vod_streams"]} | {s["cover"] for s in DATA["series"]} \
                | {vid + ".png" for videos in DATA["video_channels"].values() for vid, _ in videos}
            return self.reply(200, COVER, "image/png") if path[8:] in names - {""} else self.reply(404, "", "text/plain")
        if path == "/catalogue/movies/popular":
            if self.headers.get("trakt-api-key") != keys["catalogue"]:
                return self.reply(401, {"error": "invalid key"})
            size = DATA["catalogue_page_size"]
            page = int(query.get("page", "1"))
            return self.reply(200, [{"title": m["title"], "year": m["year"], "ids": {"tmdb": m["tmdb"]}}
                                    for m in DATA["catalogue"][(page - 1) * size:page * size]])
        if path.startswith("/moviedb/movie/"):
            if query.get("api_key") != keys["moviedb"]:
                return self.reply(401, {"status_message": "Invalid API key"})
            movie_id, _, part = path[len("/moviedb/movie/"):].partition("/")
            found = [m for m in DATA["catalogue"] if m["tmdb"] == movie_id]
            if not found or part not in ("", "images"):
                return self.reply(404, {"status_message": "The resource could not be found."})
            m = found[0]
            if part == "images":
                return self.reply(200, {"id": int(movie_id), "backdrops": [{"file_path": b} for b in m["backdrops"]]})
            return self.reply(200, {"id": int(movie_id), "original_title": m["title"], "overview": m["overview"],
                                    "release_date": m["release_date"],
                                    "backdrop_path": m["backdrops"][0] if m["backdrops"] else None,
                                    "poster_path": m["backdrops"][0] if m["backdrops"] else None,
                                    "production_countries": [{"name": m["country"]}] if m["country"] else []})
        if path == "/videosite/search":
            if query.get("key") != keys["videosite"]:
                return self.reply(400, {"error": {"message": "API key not valid."}})
            videos = DATA["video_channels"].get(query.get("channelId"), [])
            return self.reply(200, {"items": [{"id": {"kind": "youtube#video", "videoId": vid}, "snippet": {
                "title": title, "thumbnails": {"high": {"url": "http://%s/covers/%s.png" % (host, vid)}}}}
                for vid, title in videos]})
        found = media(path, query)
        return self.reply(200, found[1], found[0]) if found else self.reply(404, "", "text/plain")

    def do_CONNECT(self):
        """A tunnel asked of this proxy ends here: the request inside it is answered as any other."""
        print("CONNECT %s 200" % self.path, flush=True)
        self.send_response(200)
        self.end_headers()
        self.connection = TLS.wrap_socket(self.connection, server_side=True)
        self.rfile = self.connection.makefile("rb")
        self.wfile = self.connection.makefile("wb", buffering=0)
        self.handle_one_request()
        self.connection.close()

    def do_POST(self):
        length = int(self.headers.get("Content-Length", "0"))
        form = {k: v[0] for k, v in parse_qs(self.rfile.read(length).decode("utf-8")).items()}
        if urlsplit(self.path).path != "/chat.php" or not form.get("stream_id") or not form.get("content"):
            return self.reply(400, {"result": "error"})
        post = {"email": form.get("email", ""), "content": form["content"],
                "time": datetime.now(timezone.utc).strftime("%Y-%m-%d %H:%M:%S")}
        with POSTS_LOCK:
            POSTS.setdefault(form["stream_id"], []).append(post)
        return self.reply(200, {"result": "ok"})


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    print("stand-in listening on 127.0.0.1:%d" % server.server_port, flush=True)
    server.serve_forever()
