delete from osm_tag; delete from osm_node; delete from osm_way; delete from osm_relation;
insert into osm_tag values (1,'highway=>primary'), (3,'amenity=>place_of_worship'),
	(2,'amenity=>place_of_worship, religion=>christian, denomination=>catholic'), (4,'name=>O''Brien');
insert into osm_node values (10,2,'name=>Church, ref=>A1','POINT(4.5 52)'), (11,3,'name:en=>Chapel','POINT(4.6 52)'),
	(12,3,'name=>None',null);
insert into osm_way values (20,1,'name=>Inside','LINESTRING(4.5 52,4.6 52.1)'),
	(21,1,'name=>Outside','LINESTRING(10 50,10.1 50.1)'), (22,2,'name=>Temple','POLYGON((4 52,4.1 52,4.1 52.1,4 52))');
insert into osm_relation values (30,3,'name=>Abbey, ref=>B2','POLYGON((5 52,5.1 52,5.1 52.1,5 52))');
