#!/usr/bin/env python3
# Stand-in for the bootstrap and domain servers, which can't be had here: not the real service.
# HTTPS on loopback; on its first start it makes a self-signed certificate for localhost and
# 127.0.0.1, and a trust store for the JVM beside it (truststore.p12, password changeit).
# Usage: stubs/server.py PORT DATA_FILE
import json
import os
import ssl
import subprocess
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

here = os.path.dirname(os.path.abspath(__file__))
cert, key, trust = (os.path.join(here, name) for name in ("cert.pem", "key.pem", "truststore.p12"))
port, data_file = int(sys.argv[1]), sys.argv[2]

if not os.path.exists(trust):
    subprocess.run(["openssl", "req", "-x509", "-newkey", "ec", "-pkeyopt", "ec_paramgen_curve:P-256",
                    "-nodes", "-days", "365", "-subj", "/CN=localhost",
                    "-addext", "subjectAltName=DNS:localhost,IP:127.0.0.1", "-keyout", key, "-out", cert], check=True)
    subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "stand-in", "-file", cert,
                    "-keystore", trust, "-storetype", "PKCS12", "-storepass", "changeit"], check=True)


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        if self.path == "/user/api/v1/client/domains":
            # Read on each request, so the file can be edited while the stand-in runs.
            with open(data_file) as file:
                self.reply(200, {"code": 0, "data": json.load(file)})
        elif self.path == "/user/healthz":
            self.reply(200, {"service": "user", "status": "ok"})
        else:
            self.reply(404, {"error": "not found"})

    def reply(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


server = ThreadingHTTPServer(("localhost", port), Handler)
context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
context.load_cert_chain(cert, key)
server.socket = context.wrap_socket(server.socket, server_side=True)
print(f"stand-in serving {data_file} on https://localhost:{port}", flush=True)
server.serve_forever()
