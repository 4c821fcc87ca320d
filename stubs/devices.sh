#!/bin/bash
# Stand-in for the devices: a card reader holding a WG10 card (Debian's pcscd with the
# vsmartcard-vpcd driver, and stubs/vcard.py on reader "Virtual PCD 00 00") and the card printer
# (the CUPS queue Datacard_Printer, backed by cups-pdf, whose PDFs land in $DATACARD_OUT).
# Usage: devices.sh command...: starts them, runs the command, then stops them.
# CARD=no leaves the readers empty, for tests that insert their own cards.
here=$(cd "$(dirname "$0")" && pwd)
logs=$(mktemp -d)
export DATACARD_OUT=${DATACARD_OUT:-/tmp/datacard}
mkdir -p -m 1777 "$DATACARD_OUT"
echo "Out $DATACARD_OUT" > /etc/cups/cups-pdf-datacard.conf

pcscd -f > "$logs/pcscd" 2>&1 &
pids=$!
cupsd -f &
pids="$pids $!"
if [ "$CARD" != no ]; then
	python3 "$here/vcard.py" > "$logs/card" &
	pids="$pids $!"
	for i in $(seq 100); do grep -q ATR "$logs/card" && break; sleep 0.2; done
fi
for i in $(seq 50); do lpadmin -p Datacard_Printer -v cups-pdf:/datacard -D "Datacard Printer" -E 2> /dev/null && break; sleep 0.2; done

"$@"
status=$?
# Lets the printer finish the jobs it holds before it stops
for i in $(seq 100); do [ -z "$(lpstat -o 2> /dev/null)" ] && break; sleep 0.2; done
kill $pids
wait
rm -r "$logs"
exit $status
