# Shared helper of the stand-ins in stubs/ (not a stand-in itself): a loopback HTTP(S) server
# whose handler gets one parsed request and returns (status, body[, content type[, headers]]).
import email.parser, json, os, ssl, sys, threading, time
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

KEY = os.environ.get("NZB720_STUB_KEY", "nzb720stubkey0123456789abcdef")
USER, PASSWORD = os.environ.get("NZB720_STUB_USER", "nzb720"), os.environ.get("NZB720_STUB_PASSWORD", "nzb720pass")
LOCK = threading.Lock()


def iso(days=0.0):
    return (datetime.now(timezone.utc) + timedelta(days=days)).strftime("%Y-%m-%dT%H:%M:%SZ")


def epoch(days=0.0):
    return int(time.time() + days * 86400)


class Request:
    def __init__(self, h):
        u = urlsplit(h.path)
        self.method, self.path, self.headers = h.command, u.path, h.headers
        self.q = {k: v[-1] for k, v in parse_qs(u.query, keep_blank_values=True).items()}
        self.qs = parse_qs(u.query, keep_blank_values=True)
        n = int(h.headers.get("Content-Length") or 0)
        self.raw = h.rfile.read(n) if n else b""
        ctype = h.headers.get("Content-Type", "")
        self.form, self.files, self.json = {}, {}, None
        if ctype.startswith("application/json") and self.raw:
            self.json = json.loads(self.raw)
        elif ctype.startswith("application/x-www-form-urlencoded"):
            self.form = {k: v[-1] for k, v in parse_qs(self.raw.decode(), keep_blank_values=True).items()}
        elif ctype.startswith("multipart/form-data"):
            msg = email.parser.BytesParser().parsebytes(b"Content-Type: " + ctype.encode() + b"\r\n\r\n" + self.raw)
            for part in msg.get_payload():
                name, data = part.get_param("name", header="content-disposition"), part.get_payload(decode=True)
                if part.get_filename():
                    self.files[name] = (part.get_filename(), data)
                else:
                    self.form[name] = data.decode()
        self.args = {**self.q, **self.form}

    def header(self, name):
        return self.headers.get(name)

    def basic_ok(self):
        import base64
        want = "Basic " + base64.b64encode(f"{USER}:{PASSWORD}".encode()).decode()
        return self.header("Authorization") == want


def jsonr(value, status=200):
    return status, json.dumps(value).encode(), "application/json"


def serve(handler, port, host="127.0.0.1", certfile=None):
    class H(BaseHTTPRequestHandler):
        protocol_version = "HTTP/1.1"

        def go(self):
            try:
                req = Request(self)
                with LOCK:
                    out = handler(req)
            except Exception as e:  # a stand-in fault answers 500 and is logged
                import traceback; traceback.print_exc()
                out = jsonr({"error": str(e)}, 500)
            status, body = out[0], out[1] if isinstance(out[1], bytes) else str(out[1]).encode()
            ctype = out[2] if len(out) > 2 else "application/json"
            self.send_response(status)
            for k, v in (out[3] if len(out) > 3 else {}).items():
                self.send_header(k, v)
            self.send_header("Content-Type", ctype)
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

        do_GET = do_POST = do_PUT = do_DELETE = do_PATCH = go

        def log_message(self, fmt, *args):
            sys.stderr.write("%s %s\n" % (port, fmt % args))

    srv = ThreadingHTTPServer((host, port), H)
    if certfile:
        ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        ctx.load_cert_chain(certfile)
        srv.socket = ctx.wrap_socket(srv.socket, server_side=True)
    threading.Thread(target=srv.serve_forever, daemon=True).start()
    return srv


def run(servers):
    """servers: list of (handler, port); blocks until killed."""
    for handler, port in servers:
        serve(handler, port)
    threading.Event().wait()
