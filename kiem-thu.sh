#!/usr/bin/env bash
# Dựng và chạy mọi kiểm thử. Lần chạy đầu (có mạng) tải phụ thuộc và chạy thử khởi động; lần sau
# chạy toàn bộ kiểm thử, ngoại tuyến, trong một network namespace riêng có địa chỉ 192.168.77.2,
# để layIpWifi và moPhong có địa chỉ LAN trên mọi máy (cần root và iproute2).
set -euo pipefail
cd "$(dirname "$0")"
npm install --no-audit --no-fund
mvn -B test -Dtest=MainActivityTest
unshare -n bash -ec 'ip link add name va type veth peer name vb; ip addr add 10.77.0.2/24 dev va; ip addr add 192.168.77.2/24 dev va
ip link set va up; ip link set vb up; ip link set lo up; exec mvn -B -o test'
