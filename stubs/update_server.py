#!/usr/bin/env python3
"""Stand-in for the update server (updates.example in AppUpdater.kt), which can't be had here.

On 127.0.0.1 it serves /updates/fangxia/latest.json, with the size and sha256 computed from the APK
file it is given, and that APK under /updates/fangxia/.
Usage: python3 stubs/update_server.py APK VERSION_CODE VERSION_NAME NOTES [PORT]
"""
import hashlib
import http.server
import json
import os
import sys

apk, code, name, notes = sys.argv[1:5]
port = int(sys.argv[5]) if len(sys.argv) > 5 else 8000
data = open(apk, "rb").read()
# apkUrl is resolved against the base, which has no trailing slash, so it names the whole path.
path = "/updates/fangxia/" + os.path.basename(apk)
latest = json.dumps({
    "available": True, "packageName": "com.branoza.phonebreak", "versionCode": int(code),
    "versionName": name, "notes": notes, "size": len(data),
    "sha256": hashlib.sha256(data).hexdigest(), "apkUrl": path,
}).encode()


class Handler(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        body = {"/updates/fangxia/latest.json": latest, path: data}.get(self.path)
        self.send_response(404 if body is None else 200)
        self.send_header("Content-Length", str(len(body or b"")))
        self.end_headers()
        self.wfile.write(body or b"")


http.server.ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
