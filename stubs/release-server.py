# Stand-in for the release server, for running the updater on this machine.
# python3 stubs/release-server.py PORT FOLDER serves on 127.0.0.1, at /releases/latest, the latest
# release as the JSON of a GitHub-style releases API, built from the files in FOLDER (each file an
# asset), and each file at /download/NAME. Anything else is a 404.
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import quote, unquote

port, folder = int(sys.argv[1]), sys.argv[2]


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        names = sorted(os.listdir(folder))
        name = unquote(self.path[len("/download/"):])
        if self.path == "/releases/latest":
            base = "http://127.0.0.1:%d/download/" % port
            assets = [{"name": n, "browser_download_url": base + quote(n)} for n in names]
            self.reply(json.dumps({"assets": assets}).encode(), "application/json")
        elif self.path.startswith("/download/") and name in names:
            with open(os.path.join(folder, name), "rb") as f:
                self.reply(f.read(), "application/octet-stream")
        else:
            self.send_error(404)

    def reply(self, body, content_type):
        self.send_response(200)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


HTTPServer(("127.0.0.1", port), Handler).serve_forever()
