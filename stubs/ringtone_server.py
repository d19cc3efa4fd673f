#!/usr/bin/env python3
"""Stand-in for the app's ringtone server, for this machine only.

Serves GET /ringtone/list-by-category?category_id=N and /ringtone/list-by-theme?theme_id=N by
filtering catalog.json beside this file, and the audio and cover files under media/.
Usage: python3 stubs/ringtone_server.py PORT
"""
import json
import os
import sys
from http.server import SimpleHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "catalog.json"), encoding="utf-8") as f:
    CATALOG = json.load(f)

FILTERS = {
    "/ringtone/list-by-category": ("category_id", lambda item, n: item["category_id"] == n),
    "/ringtone/list-by-theme": ("theme_id", lambda item, n: n in item["theme_ids"]),
}
FIELDS = ("id", "title", "author", "audio_duration", "content", "audio_url", "image_url", "click_count")


class Handler(SimpleHTTPRequestHandler):
    def __init__(self, *args, **kwargs):
        super().__init__(*args, directory=HERE, **kwargs)

    def do_GET(self):
        url = urlparse(self.path)
        if url.path.startswith("/media/"):
            return super().do_GET()
        if url.path not in FILTERS:
            return self.send_error(404)
        name, keep = FILTERS[url.path]
        value = parse_qs(url.query).get(name, [""])[0]
        if not value.isdigit():
            reply = {"code": 0, "message": f"{name} 无效", "data": []}
        else:
            data = [{k: item[k] for k in FIELDS} for item in CATALOG if keep(item, int(value))]
            reply = {"code": 1, "message": "ok", "data": data}
        body = json.dumps(reply, ensure_ascii=False).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    ThreadingHTTPServer(("localhost", int(sys.argv[1])), Handler).serve_forever()
