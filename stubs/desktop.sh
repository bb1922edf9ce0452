#!/usr/bin/env bash
# Stand-in desktop: not part of the print server. It gives a machine without a desktop what the
# program needs around it: an Xvfb display, trayer as the system tray, and CUPS with a cups-pdf
# queue as the default printer (each job becomes a PDF in $HOME/PDF). Usage: stubs/desktop.sh CMD...
set -eu
pkgs="xvfb trayer cups cups-bsd printer-driver-cups-pdf libgtk-3-0"
missing=$(for p in $pkgs; do dpkg-query -W -f='${Status}' "$p" 2>/dev/null | grep -q 'ok installed' || echo "$p"; done)
if [ -n "$missing" ]; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q $missing
fi

export DISPLAY=:99
if ! pgrep -f "Xvfb :99" >/dev/null; then
  rm -f /tmp/.X11-unix/X99
  Xvfb :99 -screen 0 1280x1024x24 >/dev/null 2>&1 &
  for _ in $(seq 50); do [ -e /tmp/.X11-unix/X99 ] && break; sleep 0.1; done
fi
if ! pgrep -x trayer >/dev/null; then
  trayer >/dev/null 2>&1 &
  sleep 1
fi

pgrep -x cupsd >/dev/null || cupsd
for _ in $(seq 50); do lpstat -r | grep -q "is running" && break; sleep 0.1; done
if ! lpstat -p PDF >/dev/null 2>&1; then
  lpadmin -p PDF -E -v cups-pdf:/ -P /usr/share/ppd/cups-pdf/CUPS-PDF_opt.ppd
fi
lpadmin -d PDF

exec "$@"
