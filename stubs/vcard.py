#!/usr/bin/env python3
# Stand-in for the WG10 card in a reader: a virtual card for pcscd's vsmartcard-vpcd driver.
# It connects to the vpcd port of this machine and speaks its socket protocol: each message is a
# 2-byte big-endian length, then one control byte (0 off, 1 on, 2 reset, 4 ATR) or an APDU.
# It holds an MF and a transparent EF 434C ("CL") of zeros, kept in memory only.
# Usage: vcard.py [port] [ATR hex]; prints "ATR <hex>" each time the reader takes the ATR.
import socket, struct, sys, time

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 35963
ATR = bytes.fromhex(sys.argv[2] if len(sys.argv) > 2 else "3B6F000000664D456684030B53126104F09000")
OK = b"\x90\x00"
ef = bytearray(4096)
selected = None


def answer(apdu):
	global selected
	ins, p1, p2 = apdu[1], apdu[2], apdu[3]
	offset = (p1 << 8) | p2
	if ins == 0xA4:
		fid = apdu[5:5 + apdu[4]] if len(apdu) > 5 else b""
		if fid in (b"", b"\x3f\x00"):
			selected = "MF"
		elif fid == b"\x43\x4c":
			selected = "CL"
		else:
			return b"\x6a\x82"
		return OK
	if ins in (0xB0, 0xD6) and selected != "CL":
		return b"\x69\x86"
	if ins == 0xB0:
		le = apdu[4] if len(apdu) > 4 else 0
		if offset + (le or 256) > len(ef):
			return b"\x6b\x00"
		return bytes(ef[offset:offset + (le or 256)]) + OK
	if ins == 0xD6:
		data = apdu[5:5 + apdu[4]]
		if offset + len(data) > len(ef):
			return b"\x6b\x00"
		ef[offset:offset + len(data)] = data
		return OK
	return b"\x6d\x00"


def receive(sock, n):
	data = b""
	while len(data) < n:
		chunk = sock.recv(n - len(data))
		if not chunk:
			sys.exit(0)
		data += chunk
	return data


while True:
	try:
		sock = socket.create_connection(("127.0.0.1", PORT))
		break
	except OSError:
		time.sleep(0.2)
while True:
	message = receive(sock, struct.unpack(">H", receive(sock, 2))[0])
	if len(message) == 1:
		if message[0] == 4:
			sock.sendall(struct.pack(">H", len(ATR)) + ATR)
			print("ATR " + ATR.hex(), flush=True)
		continue
	response = answer(message)
	sock.sendall(struct.pack(">H", len(response)) + response)
