#!/usr/bin/env python3
"""Stand-in for the two servers the app talks to and that can't be had here (see README):
the app's site at Config.NavURL.base (api/setTokenID, appPages/upload_file_aws) and Cloudinary's
unsigned upload API (/v1_1/<cloud>/<resource type>/upload). It keeps, in memory, what it receives
and answers from it; a stored upload is served back under /files/.

    python3 stubs/server.py PORT"""
import email.parser, email.policy, json, re, sys, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

tokens = {}  # (device id, type) -> token id
files = {}   # path under /files/ -> (content type, bytes)


class StandIn(BaseHTTPRequestHandler):
    def body(self):
        if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
            data = b""
            while size := int(self.rfile.readline().split(b";")[0], 16):
                data += self.rfile.read(size)
                self.rfile.readline()
            self.rfile.readline()
            return data
        return self.rfile.read(int(self.headers.get("Content-Length", 0)))

    def form(self):
        """The multipart form's fields, and its file part as (name, content type, bytes)."""
        raw = b"Content-Type: " + self.headers["Content-Type"].encode() + b"\r\n\r\n" + self.body()
        fields, upload = {}, None
        for part in email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(raw).iter_parts():
            if part.get_filename():
                upload = (part.get_filename(), part.get_content_type(), part.get_payload(decode=True))
            else:
                fields[part.get_param("name", header="content-disposition")] = part.get_content().strip()
        return fields, upload

    def store(self, path, upload):
        name, ctype, data = upload
        files[path] = (ctype, data)
        return {"name": name, "type": ctype, "bytes": len(data),
                "url": f"http://{self.headers['Host']}/files/{path}"}

    def do_POST(self):
        if self.path.startswith("/api/setTokenID/"):
            form = parse_qs(self.body().decode())
            device = (form["device_id"][0], form["type"][0])
            return self.answer(200, tokens.setdefault(device, uuid.uuid4().hex), "text/plain")
        if re.fullmatch(r"/appPages/upload_file_aws/[^/]+/[^/]+", self.path):
            fields, upload = self.form()
            stored = self.store(f"{fields['appid']}/{fields['uid']}/{upload[0]}", upload)
            return self.answer(200, json.dumps(dict(stored, uid=fields["uid"], appid=fields["appid"])))
        if m := re.fullmatch(r"/v1_1/([^/]+)/(\w+)/upload", self.path):
            fields, upload = self.form()
            public_id = uuid.uuid4().hex
            stored = self.store(f"{m[1]}/{public_id}", upload)
            kind = upload[1].split("/")[0] if m[2] == "auto" else m[2]
            return self.answer(200, json.dumps({
                "public_id": public_id, "original_filename": stored["name"], "bytes": stored["bytes"],
                "resource_type": kind, "upload_preset": fields.get("upload_preset"),
                "url": stored["url"], "secure_url": stored["url"]}))
        self.answer(404, json.dumps({"error": {"message": "no such call: " + self.path}}))

    def do_GET(self):
        if self.path.startswith("/files/") and self.path[7:] in files:
            ctype, data = files[self.path[7:]]
            return self.answer(200, data, ctype)
        self.answer(404, json.dumps({"error": {"message": "not stored: " + self.path}}))

    def answer(self, status, body, ctype="application/json"):
        body = body if isinstance(body, bytes) else body.encode()
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), StandIn)
    print(f"stand-in on http://127.0.0.1:{server.server_port}", flush=True)
    server.serve_forever()
