#!/usr/bin/env bash
# Installs MariaDB from Debian's packages when missing, starts it, and loads a clean schema:
# the host's tables (stubs/host.sql) and the add-on's (src/main/resources/attendance.sql).
set -euo pipefail
cd "$(dirname "$0")/.."

if ! command -v mariadbd >/dev/null 2>&1; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi

if ! mariadb-admin ping --silent >/dev/null 2>&1; then
    service mariadb start >/dev/null
fi

mariadb <<'SQL'
drop database if exists attendance;
create database attendance character set utf8mb4;
create user if not exists 'attendance'@'localhost' identified by 'attendance';
create user if not exists 'attendance'@'127.0.0.1' identified by 'attendance';
grant all on attendance.* to 'attendance'@'localhost', 'attendance'@'127.0.0.1';
SQL
mariadb attendance < stubs/host.sql
mariadb attendance < src/main/resources/attendance.sql
