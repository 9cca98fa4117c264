#!/usr/bin/env python3
"""Stand-in for the vendor's download area https://updates.example/slpct/Area_download/ (not part of the program).

The program reaches it through its own proxy settings (slpct.ini: proxy-enabled=S, proxy-host=127.0.0.1,
proxy-port=<port>): it sends `CONNECT updates.example:443`, which is answered 200 and then served over TLS with the
self-signed certificate tls/updates.example.pem (key tls/updates.example.key, made by stubs/make_tls_cert.sh; the
program has to trust it, see stubs/make_truststore.sh); the area is not served over plain http.
A request for <path> is answered with the file <root>/<path>, a missing file is a 404.
Listens on 127.0.0.1 only.
Usage: python3 stubs/download_server.py [port [root]]   (port 8089, root stubs/area_download by default)
Files under area_download/slpct/Area_download/ (data files carry no comment, their formats allow none):
  RT/versioneslpct.txt  version offered by the update check ("1.2.1" = no update)
  RT/SLpct_mac.bin      stand-in for the Mac update image
  attiavvocato.tbl.txt  link to the shipped acts table src/main/resources/resources/attiavvocato.tbl
  uffici.tbl.txt        office list CODICE|DESCRIZIONE|TELEMATICO(S/N)|PEC, windows-1252
  certificati/<CODICE>.cer  office certificates made by stubs/make_office_certs.sh (keys in stubs/office_keys/)
"""
import functools, os, ssl, sys
from http.server import SimpleHTTPRequestHandler, ThreadingHTTPServer

here = os.path.dirname(os.path.abspath(__file__))
tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
tls.load_cert_chain(os.path.join(here, "tls", "updates.example.pem"), os.path.join(here, "tls", "updates.example.key"))


class Handler(SimpleHTTPRequestHandler):
    def do_CONNECT(self):  # the tunnel for https: TLS as updates.example, its requests served by this same handler
        self.send_response(200, "Connection established")
        self.end_headers()
        with tls.wrap_socket(self.connection, server_side=True) as s:
            type(self)(s, self.client_address, self.server, directory=self.directory)
        self.close_connection = True


port = int(sys.argv[1]) if len(sys.argv) > 1 else 8089
root = sys.argv[2] if len(sys.argv) > 2 else os.path.join(here, "area_download")
ThreadingHTTPServer(("127.0.0.1", port), functools.partial(Handler, directory=root)).serve_forever()
