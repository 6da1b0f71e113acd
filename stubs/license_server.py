#!/usr/bin/env python3
"""Stand-in for the licence server, for trying the app on this machine.

Serves POST /api/v1/license/check as LicenseManager.check calls it (device_id, mac_address,
app_version and app_id as JSON) and ALWAYS refuses: "valid" is false, with a reason made from what
it was sent. No key, setting or request makes it answer valid.

    python3 stubs/license_server.py --port 8081
then type http://127.0.0.1:8081 in the app's licence field and tap Activate."""
import argparse
from stub_http import JsonHandler, serve


class Handler(JsonHandler):
    def do_POST(self):
        if self.path != "/api/v1/license/check":
            return self.answer(404, {"error": "not found"})
        sent = self.read_json()
        if sent is None:
            return
        device = sent.get("device_id") or "(none)"
        app = f"{sent.get('app_id') or '(unknown app)'} {sent.get('app_version') or ''}".strip()
        self.answer(200, {"valid": False,
                          "reason": f"device {device} is not registered for {app}"})


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8081)
    serve(parser.parse_args().port, Handler)
