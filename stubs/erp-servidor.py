#!/usr/bin/env python3
# Substituto do servidor do ERP (um servidor de fora que não se pode ter aqui), só para testes e
# demonstração: para um pedido com a chave da nota na query (?chave=...&imprimirLocal=Sim) gera um
# PDF de uma página com essa chave, guarda-o e responde texto cuja última linha é a URL http do PDF,
# que ele mesmo serve. Uso: python3 stubs/erp-servidor.py [porta] (padrão 8090, no loopback).
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs, quote

pdfs = {}


def gerar_pdf(texto):
	texto = texto.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
	conteudo = ("BT /F1 14 Tf 40 780 Td (DANFE - Documento Auxiliar da NF-e) Tj 0 -24 Td (Chave: %s) Tj ET" % texto).encode("latin-1", "replace")
	objetos = [
		b"<< /Type /Catalog /Pages 2 0 R >>",
		b"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
		b"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
		b"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
		b"<< /Length %d >>\nstream\n%s\nendstream" % (len(conteudo), conteudo),
	]
	pdf = b"%PDF-1.4\n"
	posicoes = []
	for i, objeto in enumerate(objetos, 1):
		posicoes.append(len(pdf))
		pdf += b"%d 0 obj\n%s\nendobj\n" % (i, objeto)
	xref = len(pdf)
	pdf += b"xref\n0 %d\n0000000000 65535 f \n" % (len(objetos) + 1)
	pdf += b"".join(b"%010d 00000 n \n" % p for p in posicoes)
	pdf += b"trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n" % (len(objetos) + 1, xref)
	return pdf


class Erp(BaseHTTPRequestHandler):
	def do_GET(self):
		url = urlsplit(self.path)
		if url.path.startswith("/pdf/") and url.path[5:] in pdfs:
			self.responder(200, "application/pdf", pdfs[url.path[5:]])
			return
		chave = parse_qs(url.query).get("chave", [""])[0]
		if not chave:
			self.responder(404, "text/plain", b"nota sem chave\n")
			return
		nome = quote(chave, safe="") + ".pdf"
		pdfs[nome] = gerar_pdf(chave)
		texto = "DANFE da nota %s gerado\nhttp://%s/pdf/%s\n" % (chave, self.headers["Host"], nome)
		self.responder(200, "text/plain; charset=utf-8", texto.encode("utf-8"))

	def responder(self, status, tipo, corpo):
		self.send_response(status)
		self.send_header("Content-Type", tipo)
		self.send_header("Content-Length", str(len(corpo)))
		self.end_headers()
		self.wfile.write(corpo)


if __name__ == "__main__":
	ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8090), Erp).serve_forever()
