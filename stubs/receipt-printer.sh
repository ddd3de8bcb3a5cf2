#!/usr/bin/env bash
# Printer stand-in: no receipt printer is attached here, so this sets up the real CUPS
# from Debian with a raw queue, Receipt_Printer, whose device is socket://127.0.0.1:9100.
# Whatever listens on 127.0.0.1:9100 plays the printer and receives the ESC/POS bytes,
# e.g. `nc -lk 127.0.0.1 9100 | xxd`.
set -e
if ! command -v cupsd >/dev/null || ! command -v lpr >/dev/null; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q cups cups-bsd
fi
lpstat -r | grep -qx "scheduler is running" || cupsd
for i in $(seq 30); do lpstat -r | grep -qx "scheduler is running" && break; sleep 1; done
lpadmin -p Receipt_Printer -E -v socket://127.0.0.1:9100 -m raw
# Drop jobs left over from an earlier run, so that the next listener gets only new ones.
cancel -a Receipt_Printer
lpstat -v Receipt_Printer
