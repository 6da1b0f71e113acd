#!/usr/bin/env python3
"""Stand-in for the update server, for trying self-update on this machine.

Answers GET /api/v1/update/check (UpdateManager.checkUpdate) with the newest release in the folder
it is given, by version code, and serves that release's bytes at /files/<name>. A release is an
APK with a JSON file of the same name beside it: {"version_code": 3, "version_name": "2.1",
"changelog": "..."}. With no release it answers 404.

    python3 stubs/update_server.py --port 8083 --dir releases/
Settings.updateCheckUrl (default, or the licence's config update_url) points the app at it."""
import argparse, json
from pathlib import Path
from stub_http import JsonHandler, serve


def newest(folder):
    releases = []
    for meta in Path(folder).glob("*.json"):
        apk = meta.with_suffix(".apk")
        if apk.is_file():
            releases.append((json.loads(meta.read_text()), apk))
    return max(releases, key=lambda r: r[0]["version_code"], default=None)


class Handler(JsonHandler):
    def do_GET(self):
        if self.path.split("?")[0] == "/api/v1/update/check":
            release = newest(ARGS.dir)
            if release is None:
                return self.answer(404, {"error": "no release"})
            meta, apk = release
            return self.answer(200, dict(meta, apk_url=f"http://{self.headers['Host']}/files/{apk.name}"))
        name = self.path.removeprefix("/files/")
        apk = Path(ARGS.dir) / name
        if self.path.startswith("/files/") and "/" not in name and apk.suffix == ".apk" and apk.is_file():
            return self.answer(200, apk.read_bytes(), "application/vnd.android.package-archive")
        self.answer(404, {"error": "not found"})


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8083)
    parser.add_argument("--dir", required=True)
    ARGS = parser.parse_args()
    serve(ARGS.port, Handler)
