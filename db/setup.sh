#!/bin/sh
# Installs and starts the two servers FastTrack works between, and creates what it reads and writes:
# PostgreSQL/PostGIS (source, database osm) and MariaDB (destination, database osm_extract).
# Safe to run again.
set -e
cd "$(dirname "$0")/.."
if ! dpkg -s postgresql postgresql-postgis mariadb-server >/dev/null 2>&1; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql postgresql-postgis mariadb-server
fi
service postgresql start
service mariadb start

pg() { runuser -u postgres -- psql -v ON_ERROR_STOP=1 -qAt "$@"; }
pg -c "select 1 from pg_roles where rolname='osm'" | grep -q 1 \
	|| pg -c "create role osm login password 'osm'"
if ! pg -c "select 1 from pg_database where datname='osm'" | grep -q 1; then
	pg -c "create database osm owner osm"
	# the extensions need a superuser, so the schema is made as postgres and handed to osm
	pg -d osm < src/main/sql/osm_source.sql
	pg -d osm -c "grant all on all tables in schema public to osm"
fi

mysql -e "create database if not exists osm_extract;
	create user if not exists 'osm'@'localhost' identified by 'osm';
	grant all on osm_extract.* to 'osm'@'localhost';"
