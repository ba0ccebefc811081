/*
 * Copies map features from a source database (PostgreSQL in main) into MySQL tables, one
 * destination table per FastTrack instance. Constructing a FastTrack creates its table. A Request
 * from newRequest gathers tag class ids, an optional bounding box, which element kinds to read and
 * how to fill the type string. executeRequest then runs one streaming select per chosen kind
 * (node, way, relation) and writes each row through a single prepared replace-into. main and the
 * static import helpers repeat construct, build request, execute once per tag value; Request is an
 * inner class, so its tag lookups use the enclosing object's source connection.
 */
package norbebex.util.osm.extract;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

public class FastTrack {

	final Connection srcDb;
	final Connection destDb;
	final String destTableName;
	/**
	 * Column names added after the fixed columns; executeRequest requires the request's extra
	 * source fields to have the same length and pairs them by position.
	 */
	final String[] extraDestFields;

	/**
	 * Codes passed to Request.waysAsType by main and the import helpers.
	 */
	private static int NATURAL=0;
    private static int LINESTRING=1;
    private static int POLYGON=2;

	/**
	 * Construct the object.
	 */
	FastTrack(Connection srcDb,Connection destDb, String tableName,String[] extraDestFields,boolean createIndex) throws SQLException {
		this.srcDb=srcDb;
		this.destDb=destDb;
		this.destTableName=tableName;
		this.extraDestFields=extraDestFields;
		// create the receiving table, if it doesn't exist already.
		{
			Statement st=null;
			try {
				// Each extra field becomes a utf8 text column. Because of "if not exists", an
				// existing table keeps its old layout even when extraDestFields differ. When
				// createIndex is false, createGeomIndex can add the spatial index later.
				StringBuffer sb=new StringBuffer()
					.append("create table if not exists ")
					.append(destTableName)
					.append(" (id bigint not null primary key,")
					.append(" type int not null default -1,")
					.append(" typeString text CHARACTER SET utf8,")
					.append(" name text CHARACTER SET utf8,")
					.append("geom geometry not null");
				for (int i=0;i<extraDestFields.length;i++) {
					sb.append(",").append(extraDestFields[i]).append(" text CHARACTER SET utf8");
				}
				if (createIndex) {
					sb.append(", spatial index(geom)");
				}
				sb.append(") ENGINE=MyISAM");
				st=destDb.createStatement();
				st.executeUpdate(sb.toString());
			} finally {
				if (st!=null) {
					try {
						st.close();
					} catch (SQLException sql) {}
				}
			}
		}
	}

	/**
	 * Defaulting constructor.  No extra fields and creates index on geometry.
	 */
	FastTrack(Connection srcDb,Connection destDb, String tableName) throws SQLException {
		// Defaults to no extra columns and an immediate spatial index.
		this(srcDb,destDb,tableName,new String[0],true);
	}

	private void log(String s) {
		// Log lines go to stderr with a timestamp prefix.
		System.err.println(new Date()+": "+s);
	}

	/**
	 * Utility for a "good practice" style for creating requests.
	 */
	Request newRequest() {
		return new Request();
	}
	
	void createGeomIndex() throws SQLException {
		Statement st=null;
		try {	
			st=destDb.createStatement();
			// Adds the spatial index that a constructor call with createIndex false left out.
			st.executeUpdate("alter table "+destTableName+" add spatial index(geom)");
		} finally {
			if (st!=null) {
				try {
					st.close();
				} catch (SQLException sql) {}
			}
		}
	}
	
	/**
	 * Call this to perform the fetch from req into our underlying table.
	 */
	void executeRequest(Request req) throws SQLException {

		log("starting executeRequest");
		// Build the tag where-clause.  Which tags do we want?
		StringBuilder sb=null;
		// tagClass is a TreeSet, so ids come out sorted: {12,7} gives "tagClass in (7,12)".
		for (Integer i:req.tagClass) {
			if (sb==null) {
				sb=new StringBuilder("tagClass in (");

			} else {
				sb.append(",");
			}
			sb.append(i);
		}
		if (sb==null) {
			// must be at least one tag specified
			return;
		}
		sb.append(")");
		StringBuilder regionExtra=new StringBuilder();
		// bb is read as minX, minY, maxX, maxY and compared with && against the box of a two-point
		// line; {4,51.5,5.5,52.5} gives LINESTRING(4.0 51.5,5.5 52.5).
		if (req.bb!=null) {
			double[] b=req.bb;
			regionExtra.append(" and geom && ST_GeomFromText(")
				.append("'LINESTRING(").append(b[0]).append(" ").append(b[1]).append(",").append(b[2]).append(" ").append(b[3]).append(")'")
				.append(")");
		}
		// The region clause stays in its own builder and is appended after sb when each query is
		// built.
		sb.append(" and geom is not null");

		String[] extraSrcFields=req.getExtraSrcFields();

		Statement st=null;
		PreparedStatement ps=null;
		ResultSet rs=null;
		try {

			// A length mismatch would leave placeholders unbound or point at columns that don't
			// exist, so it is rejected before anything runs.
			if (extraSrcFields.length!=extraDestFields.length) {
				throw new SQLException("Params bad on exe: "+extraSrcFields.length+"!="+extraDestFields.length);
			}
			// Parameters are 1 id, 2 type, 3 typeString, 4 name, 5 WKB geometry, then the extra
			// fields in order; replace into overwrites a row with the same id, so rerunning a
			// request does not duplicate rows.
			StringBuilder p=new StringBuilder("replace into ").append(destTableName)
				.append(" (id,type,typeString,name,geom");
			for (int i=0;i<extraDestFields.length;i++) {
				p.append(",").append(extraDestFields[i]);
			}
			p.append(") values (?,?,?,?,GeomFromWKB(?)");
			for (int i=0;i<extraDestFields.length;i++) {
				p.append(",?");
			}
			p.append(")");
			ps=destDb.prepareStatement(p.toString());

			// Parameters 2 and 3 are bound once and keep their values across every executeUpdate;
			// 3 is rebound per row only when typeStringField is set.
			ps.setLong(2,req.getType());
			String typeString=req.getTypeString();
			String typeStringField=req.getTypeStringField();
			// only needed if we don't have a typeStringField
			if (typeString==null) {
				ps.setNull(3,java.sql.Types.VARCHAR);
			} else {
				ps.setString(3,typeString);
			}
			
			// Turn on the fetch-at-a-time. 
			srcDb.setAutoCommit(false);
			// The PostgreSQL driver streams rows by fetch size only while autocommit is off, which
			// the previous line ensures, so a large table is not read into memory at once.
			st=srcDb.createStatement();
			st.setFetchSize(1000);
			st.setFetchDirection(ResultSet.FETCH_FORWARD);
			// run through nodes, ways and relations.
			for (int loop=0;loop<3;loop++) {
				// Loop values 0, 1, 2 mean nodes, ways, relations; a kind whose flag is false is
				// skipped, so a request with no flags set runs no query.
				if (loop==0&&!req.nodes) {
					continue;
				}
				else if (loop==1&&!req.ways) {
					continue;
				}
				else if (loop==2&&!req.relations) {
					continue;
				}
				log("executeRequest loop/type "+loop);
				// Result columns are 1 element id, 2 big-endian WKB, 3 name, then the extra source
				// fields, then the optional type-string expression; the reads below depend on this
				// order.
				StringBuilder q=new StringBuilder("select ")
					.append((loop==0?"node":loop==1?"way":"relation"))
					.append(",ST_ASBINARY(geom,'XDR'),").append(req.srcNameField);

				for (int i=0;i<extraSrcFields.length;i++) {
					q.append(",").append(extraSrcFields[i]);
				}
				if (typeStringField!=null) {
					q.append(",").append(typeStringField);
				}
				q.append(" from ").append((loop==0?"osm_node":loop==1?"osm_way":"osm_relation"));

				// The join aliases the element table as o and matches its tagClass to osm_tag
				// rows, which lets expressions such as ReligionCallback's read osm_tag attributes.
				if (req.getNeedTagJoin()) {
					q.append(" as o, osm_tag where o.tagClass=osm_tag.tag and ");
				} else {
					q.append(" where ");
				}
				// Logged before the tag and region clauses are appended, so only the query's shape
				// appears.
				log("executeRequest query form: "+q);
				q.append(sb);
				q.append(regionExtra);
				rs=st.executeQuery(q.toString());
				log("executeRequest query run");
				int count=0;
				while (rs.next()) {
					// node and way ids get offsets so they don't collide with relation ids
					long id=rs.getLong(1);
					byte[] wkb=rs.getBytes(2);
					String name=rs.getString(3);
					Object[] extraValues=new Object[extraSrcFields.length];
					for (int i=0;i<extraValues.length;i++) {
						extraValues[i]=rs.getObject(4+i);
					}
					if (typeStringField!=null) {
						// The type-string column follows the extras: with two extra fields it is
						// column 6.
						int idx=4+(extraValues!=null?extraValues.length:0);
						Object rowTypeString=rs.getObject(idx);
						// Null, or any value in nullTypeStringValues, falls back to the request's
						// typeString, so an empty value becomes e.g. "highway_primary".
						rowTypeString=req.screenTypeString(rowTypeString);
						if (rowTypeString==null) {
						    ps.setNull(3,java.sql.Types.VARCHAR);
						} else {
						    ps.setString(3,rowTypeString.toString());
						}
					}
					switch(loop) {
					case 0://node
						// E.g. node 42 is stored as 10000000042 and way 42 as 1000000042.
						id+=10000000000l;
						break;
					case 1://way
						id+=1000000000l;
						break;
					case 2://relation
						break;
					}
					ps.setLong(1,id);
					if (name==null) {
						ps.setNull(4,java.sql.Types.VARCHAR);
					} else {
						ps.setString(4,name);
					}
					ps.setBytes(5,wkb);
					if (extraValues!=null) {
						for (int i=0;i<extraValues.length;i++) {
							if (extraValues[i]==null) {
								// Placeholder 6+i matches extra destination column i.
								ps.setNull(6+i,java.sql.Types.VARCHAR);
							} else {
								ps.setString(6+i,extraValues[i].toString());
							}
						}
					}
					ps.executeUpdate();
					count++;
					// Progress is logged once per million rows, counted separately for each
					// element kind.
					if (count%1000000==0) {
						log("executeRequest count "+count);
					}
				}
				log("executeRequest query finished");
				// The statement is reused for the next kind, so each result set is closed here
				// before the next query.
				rs.close();
			}
		} finally {
			if (st!=null) {
				try {
					st.close();
				} catch (SQLException sql) {}
			}
			if (ps!=null) {
				try {
					ps.close();
				} catch (SQLException sql) {}
			}
		}
	}

	/**
	 * Lets importAreaFeatures change a request after its defaults are set and before it is
	 * executed.
	 */
	public static interface Callback {
		void callback(Request req);
	}
	/**
	 * This is a pseudo struct where we store all the requested information for processing when we call
	 *  execute.
	 */
	class Request {
		/**
		 * Null means no region clause, so the whole source table is read.
		 */
		double[] bb=null;
		boolean nodes;
		boolean ways;
		boolean relations;
		int waysAsType;
		Set<Integer> tagClass=new TreeSet<>();
		int type;
		String typeString;
		/**
		 * Values from the type-string column that count as missing; screenTypeString replaces them
		 * with typeString.
		 */
		HashSet nullTypeStringValues;
		/**
		 * Takes the name tag, or name:en when name is absent.
		 */
		String srcNameField="COALESCE(tagother->'name',tagother->'name:en')";
		String[] extraSrcFields=new String[0];
		String typeStringField;
		boolean needTagJoin;

		Request() {
			// handle all null strings and empty strings as the default type
			nullTypeStringValues=new HashSet();
			nullTypeStringValues.add("");
		}

		void setRegion(double[] bb) {
			this.bb=bb;
		}

		/**
		 * The condition is appended verbatim to "select tag from osm_tag where" and printed to
		 * stdout; the return value counts only ids not already in tagClass, so repeating a call
		 * returns 0.
		 */
		int addTagClasses(String where) throws SQLException {
			int newCount=0;
			Statement st=null;
			try {
				StringBuilder q=new StringBuilder("select tag from osm_tag where ")
					.append(where);
				System.out.println(q.toString());
				st=srcDb.createStatement();
				ResultSet rs=st.executeQuery(q.toString());
				while (rs.next()) {
					if (tagClass.add(rs.getInt(1))) {
						newCount++;
					}
				}
				rs.close();
			} 
			finally {
				if (st!=null) {
					try {
						st.close();
					} catch (SQLException sql) {}
				}
			}

			return newCount;
		}
		int addTagClasses(String key,String value) throws SQLException {
			// For ("highway","primary") the condition is attributes -> 'highway' ='primary';
			// quotes are doubled, so O'Brien becomes O''Brien inside the literal.
			return addTagClasses("attributes -> '"+escapeLiteral(key)+"' ='"+escapeLiteral(value)+"'");
		}

		// doubles single quotes so the text can sit inside an SQL string literal
		private String escapeLiteral(String s) {
			return s==null?null:s.replace("'","''");
		}

		void includeNodes(boolean inc) {
			this.nodes=inc;
		}

		void includeWays(boolean inc) {
			this.ways=inc;
		}

		void includeRelations(boolean inc) {
			this.relations=inc;
		}
		void waysAsType(int type) {
			waysAsType=type;
		}

		// these set of methods help drive the execute and how the base table is updated.
		int getType() {
			return type;
		}
		void setType(int t) {
			type=t;
		}
		String getTypeString() {
			return typeString;
		}
		void setTypeString(String t) {
			typeString=t;
		}
		String getSrcNameField() {
			return srcNameField;
		}
		void setSrcNameField(String t) {
			srcNameField=t;
		}
		String[] getExtraSrcFields() {
			return extraSrcFields;
		}
		void setExtraSrcFields(String[] fields) {
			extraSrcFields=fields;
		}

		void setTypeStringField(String s) {
			typeStringField=s;
		}
		String getTypeStringField() {
			return typeStringField;
		}

		Object screenTypeString(Object value) {
			// Lookup uses equals, so only values equal to an entry, such as "" or "#", are
			// replaced.
			if (value==null||(nullTypeStringValues.contains(value))) {
				value=typeString;
			}
			return value;
		}

		void setNeedTagJoin(boolean n) {
			this.needTagJoin=n;
		}
		boolean getNeedTagJoin() {
			return needTagJoin;
		}
	}
	
	/**
	 * Connection settings come from the system properties pg.url, pg.user, pg.password, mysql.url,
	 * mysql.user and mysql.password, with built-in defaults.
	 */
	public static void main(String[] args) throws Exception {
		Connection db=null;
		Connection mysql=null;
		try {
			Class.forName( "org.postgresql.Driver" );
			db=DriverManager.getConnection( System.getProperty("pg.url","jdbc:postgresql://db-host.example/osm"), System.getProperty("pg.user","PG_USER"),System.getProperty("pg.password","PG_PASSWORD"));
			Class.forName( "com.mysql.jdbc.Driver" );
			mysql=DriverManager.getConnection( System.getProperty("mysql.url","jdbc:mysql://db-host.example/osm_extract?useUnicode=true&characterEncoding=UTF-8"), System.getProperty("mysql.user","MYSQL_USER"),System.getProperty("mysql.password","MYSQL_PASSWORD"));
			// Makes sure the osm_in table exists.
			new FastTrack(db,mysql,"osm_in");

			// somewhere in Holland
			double[] bb=new double[] {4,51.5,5.5,52.5};

			String[] processRoads=new String[] {
				"bridleway",
				"construction",
				"cycleway",
				"footway",
				"living_street",
				"motorway_link",
				"path",
				"pedestrian",
				"primary",
				"primary_link",
				"residential",
				"secondary",
				"secondary_link",
				"service",
				"tertiary",
				"tertiary_link",
				"track",
				"trunk",
				"trunk_link",
				"unclassified"
			};
			if (processRoads!=null) {
				// one table per highway class
				for (int i=0;i<processRoads.length;i++) {
					String highway=processRoads[i];
					// Each highway value gets its own table, e.g. "primary" fills
					// osm_highway_primary with type string highway_primary, reading only ways
					// inside bb.
					FastTrack local=new FastTrack(db,mysql, "osm_highway_"+highway);
					Request req=local.newRequest();
					req.addTagClasses("highway",highway);
					req.setRegion(bb);
					req.setTypeString("highway_"+highway);
					req.includeWays(true);
					req.waysAsType(FastTrack.LINESTRING);
					local.executeRequest(req);
				}
			}
		}  catch (SQLException e) {
			e.printStackTrace();
			// Printed for the log, then rethrown so the program ends with the error after the
			// finally block closes both connections.
			throw e;
		} finally {
			// Each connection is closed in its own try, so a failure closing one still lets the
			// other close.
			try {
				if (db!=null) {
					db.close();
				}
			} catch (SQLException e) {
				System.err.println("DB close bad.");
			}
			try {
				if (mysql!=null) {
					mysql.close();
				}
			} catch (SQLException e) {
				System.err.println("DB close bad.");
			}
		}

	}

    
    /**
     * Area import without nodes and without a callback.
     */
    static void importAreaFeatures(Connection db,Connection mysql,
                                   String tagKey,String[] tagValues) throws SQLException {
        importAreaFeatures(db, mysql, tagKey, tagValues, false, null);
    }
    
    static void importAreaFeatures(Connection db,Connection mysql,
                                   String tagKey,String[] tagValues,boolean alsoNodes) throws SQLException {
        importAreaFeatures(db, mysql, tagKey, tagValues, alsoNodes, null);
    }
    
    /**
     * Fills one table named osm_<tagKey>_<tagValues[i]> per value. The callback runs before execution, so it
     * can change any request setting.
     */
    static void importAreaFeatures(Connection db,Connection mysql,
                                   String tagKey,String[] tagValues,boolean alsoNodes,
                                   Callback callback) throws SQLException {
        // For tagKey "amenity" and value "school", rows go to osm_amenity_school with type string
        // amenity_school; ways and relations are always read, nodes only when alsoNodes is true,
        // and no region is set unless the callback sets one.
        for (int i=0;i<tagValues.length;i++) {
            FastTrack local=new FastTrack(db,mysql, "osm_"+tagKey+"_"+tagValues[i]);
    		Request req=local.newRequest();
    		req.addTagClasses(tagKey,tagValues[i]);
    		req.setTypeString(tagKey+"_"+tagValues[i]);
    		req.includeNodes(alsoNodes);
            req.includeWays(true);
            req.includeRelations(true);
    		req.waysAsType(FastTrack.POLYGON);
    		if (callback!=null) { callback.callback(req); }
    		local.executeRequest(req);
        }
    }
    
    /**
     * Reads only nodes, with no region, so every matching node in the source is copied.
     */
    static void importPointFeatures(Connection db,Connection mysql,
                                   String tagKey,String[] tagValues) throws SQLException {
        for (int i=0;i<tagValues.length;i++) {
            FastTrack local=new FastTrack(db,mysql, "osm_"+tagKey+"_"+tagValues[i]);
    		Request req=local.newRequest();
    		req.addTagClasses(tagKey,tagValues[i]);
    		req.setTypeString(tagKey+"_"+tagValues[i]);
    		req.includeNodes(true);
    		local.executeRequest(req);
        }
    }
 
    /**
     * Reads only ways, with no region, marked with the LINESTRING code.
     */
    static void importLineFeatures(Connection db,Connection mysql,
                                   String tagKey,String[] tagValues) throws SQLException {
        for (int i=0;i<tagValues.length;i++) {
            FastTrack local=new FastTrack(db,mysql, "osm_"+tagKey+"_"+tagValues[i]);
    		Request req=local.newRequest();
    		req.addTagClasses(tagKey,tagValues[i]);
    		req.setTypeString(tagKey+"_"+tagValues[i]);
            req.includeWays(true);
    		req.waysAsType(FastTrack.LINESTRING);
    		local.executeRequest(req);
        }
    }
 
}
