#!/usr/bin/env bash
# Stand-in da impressora (um dispositivo): CUPS com a fila virtual "PDF" do cups-pdf, dos pacotes
# do Debian, como impressora padrão. Cada impressão chega como um PDF em ~/PDF de quem imprimiu.
set -e
pacotes=""
command -v cupsd >/dev/null || pacotes="$pacotes cups"
command -v lpr >/dev/null || pacotes="$pacotes cups-bsd"
[ -d /usr/share/ppd/cups-pdf ] || pacotes="$pacotes printer-driver-cups-pdf"
if [ -n "$pacotes" ]; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y $pacotes
fi
pgrep -x cupsd >/dev/null || cupsd
for i in $(seq 1 30); do lpstat -r | grep -qx "scheduler is running" && break; sleep 1; done
lpstat -p PDF >/dev/null 2>&1 || lpadmin -p PDF -E -v cups-pdf:/ -P /usr/share/ppd/cups-pdf/CUPS-PDF_opt.ppd
cupsenable PDF
cupsaccept PDF
lpadmin -d PDF
lpstat -p -d
