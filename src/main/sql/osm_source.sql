-- Source schema that FastTrack reads (PostgreSQL with PostGIS and hstore).
-- osm_tag holds one row per tag class: a distinct set of tag attributes.
create extension if not exists postgis;
create extension if not exists hstore;

create table osm_tag (tag int, attributes hstore);
create table osm_node (node bigint, tagClass int, tagother hstore, geom geometry);
create table osm_way (way bigint, tagClass int, tagother hstore, geom geometry);
create table osm_relation (relation bigint, tagClass int, tagother hstore, geom geometry);
