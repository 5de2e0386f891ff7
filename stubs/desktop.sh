#!/usr/bin/env bash
# Stand-in da área de trabalho (um host): Xvfb com a bandeja do sistema do trayer, dos pacotes do
# Debian, para que SystemTray.isSupported() seja verdadeiro numa máquina sem área de trabalho.
# Uso: source stubs/desktop.sh (exporta DISPLAY=:99).
pacotes=""
command -v Xvfb >/dev/null || pacotes="$pacotes xvfb"
command -v trayer >/dev/null || pacotes="$pacotes trayer"
ldconfig -p | grep -q libgtk-3.so.0 || pacotes="$pacotes libgtk-3-0"
if [ -n "$pacotes" ]; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y $pacotes
fi
export DISPLAY=:99
if [ ! -e /tmp/.X11-unix/X99 ]; then
	Xvfb :99 -screen 0 1024x768x24 >/dev/null 2>&1 &
	sleep 2
fi
pgrep -x trayer >/dev/null || { trayer --edge bottom --align right --widthtype request --height 24 >/dev/null 2>&1 & sleep 1; }
