#!/usr/bin/env python3
"""Stand-ins for the servers TALLEVIO talks to, for runs on this machine (not the real services).

  server.py update --version V --apk FILE [--port P]   update server: /tv_update.json and the APK
  server.py search [--catalog FILE] [--port P]         catalog search API: /?tv_search_api=1&q=&limit=
  server.py media [--dir DIR] [--port P]               media host: files, and /secure_stream.php?file=

Each prints "listening on PORT" (port 0 picks a free one), then one line per request.
"""
import argparse
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
STREAM_HEADERS = ("X-Playback-Key", "X-HLS-Client", "X-Playback-Request")
TYPES = {".mp4": "video/mp4", ".m3u8": "application/vnd.apple.mpegurl", ".ts": "video/mp2t",
         ".apk": "application/vnd.android.package-archive", ".json": "application/json"}


class Handler(BaseHTTPRequestHandler):
    args = None

    def log_message(self, fmt, *values):
        pass

    def send(self, status, body, content_type="application/json"):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def send_file(self, path):
        if not os.path.isfile(path):
            return self.send(404, b"not found", "text/plain")
        with open(path, "rb") as f:
            self.send(200, f.read(), TYPES.get(os.path.splitext(path)[1], "application/octet-stream"))

    def do_GET(self):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        role = self.args.role
        headers = {h: self.headers.get(h, "") for h in STREAM_HEADERS if self.headers.get(h)}
        print("GET", self.path, json.dumps(headers) if headers else "", flush=True)
        if role == "update":
            apk = os.path.basename(self.args.apk)
            if url.path == "/tv_update.json":
                return self.send(200, json.dumps({"versionName": self.args.version, "apkUrl": apk}).encode())
            return self.send_file(self.args.apk) if url.path == "/" + apk else self.send(404, b"{}")
        if role == "search":
            if query.get("tv_search_api") != "1":
                return self.send(404, b'{"ok": false}')
            with open(self.args.catalog, encoding="utf-8") as f:
                items = json.load(f)
            text = query.get("q", "").strip().lower()
            found = [item for item in items if text and text in item["title"].lower()]
            limit = int(query.get("limit", "24"))
            return self.send(200, json.dumps({"ok": True, "results": found[:limit]}).encode())
        if url.path == "/secure_stream.php":
            if len(headers) < len(STREAM_HEADERS):
                return self.send(403, b"missing playback headers", "text/plain")
            return self.send_file(os.path.join(self.args.dir, os.path.basename(query.get("file", ""))))
        return self.send_file(os.path.join(self.args.dir, os.path.basename(url.path)))


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("role", choices=["update", "search", "media"])
    parser.add_argument("--port", type=int, default=0)
    parser.add_argument("--version", default="1.0.7")
    parser.add_argument("--apk", default=os.path.join(HERE, "..", "target", "tallevio.apk"))
    parser.add_argument("--catalog", default=os.path.join(HERE, "catalog.json"))
    parser.add_argument("--dir", default=os.path.join(HERE, "media"))
    Handler.args = parser.parse_args()
    server = ThreadingHTTPServer(("localhost", Handler.args.port), Handler)
    print("listening on", server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        sys.exit(0)


if __name__ == "__main__":
    main()
