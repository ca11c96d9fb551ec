# Stand-in for the OAuth authorization server, for tries and tests: Python 3 standard library only.
# Any GET approves the sign-in at once and redirects with a new code; any POST is the token endpoint.
import json, secrets, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlencode, urlsplit

codes = {}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        args = {k: v[0] for k, v in parse_qs(urlsplit(self.path).query).items()}
        code = secrets.token_urlsafe(16)
        codes[code] = args
        self.send_response(302)
        self.send_header("Location", args.get("redirect_uri", "") + "?" + urlencode({"code": code}))
        self.end_headers()

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode()
        form = {k: v[0] for k, v in parse_qs(body).items()}
        asked = codes.pop(form.get("code"), None)
        if asked and all(asked.get(k) == form.get(k) for k in ("client_id", "redirect_uri")):
            status, reply = 200, {"access_token": secrets.token_urlsafe(24), "refresh_token": secrets.token_urlsafe(24),
                                  "expires_in": 3600, "scope": asked.get("scope", "")}
        else:
            status, reply = 400, {"error": "invalid_grant"}
        data = json.dumps(reply).encode()
        self.send_response(status)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8900), Handler)
print("listening on", server.server_address[1], flush=True)
server.serve_forever()
