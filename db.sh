#!/usr/bin/env bash
# Installs PostgreSQL from Debian's packages when missing, starts it, creates the role and database
# (FIN_DB_USER, FIN_DB_PASSWORD, database fin; the same local defaults as DBTransaction) and loads
# src/main/sql/fin.sql afresh. Run as root.
set -euo pipefail
cd "$(dirname "$0")"
user=${FIN_DB_USER:-fin}
password=${FIN_DB_PASSWORD:-fin}
if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
    apt-get update
    apt-get install -y postgresql
fi
service postgresql start
as_postgres() { runuser -u postgres -- psql -v ON_ERROR_STOP=1 -qtA "$@"; }
[ -n "$(as_postgres -c "SELECT 1 FROM pg_roles WHERE rolname = '$user'")" ] ||
    as_postgres -c "CREATE ROLE \"$user\" LOGIN PASSWORD '$password'"
[ -n "$(as_postgres -c "SELECT 1 FROM pg_database WHERE datname = 'fin'")" ] ||
    as_postgres -c "CREATE DATABASE fin OWNER \"$user\""
PGOPTIONS=--client-min-messages=warning PGPASSWORD=$password psql -h localhost -U "$user" -d fin -v ON_ERROR_STOP=1 -q -f src/main/sql/fin.sql
