/*
 * Integration tests that run FastTrack from a PostgreSQL source loaded with fixture.sql into a
 * MariaDB destination, then read the destination back as text to check the result. connect runs
 * once before every test, opening both connections from system properties and loading the fixture,
 * and close runs once at the end. Each test first drops the tables it will fill, then runs
 * FastTrack, then compares the list text from rows with an expected string. All tests share the
 * two static connections, so none can run before connect.
 */
package norbebex.util.osm.extract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs FastTrack against the PostgreSQL and MariaDB servers that db/setup.sh starts, with the
 * source rows of fixture.sql.
 */
public class FastTrackTest {

	/**
	 * Source and destination connections shared by all tests, opened in connect and closed in
	 * close.
	 */
	static Connection pg;
	static Connection mysql;

	@BeforeClass
	public static void connect() throws Exception {
		pg=DriverManager.getConnection(System.getProperty("pg.url"),System.getProperty("pg.user"),System.getProperty("pg.password"));
		mysql=DriverManager.getConnection(System.getProperty("mysql.url"),System.getProperty("mysql.user"),System.getProperty("mysql.password"));
		try (Statement st=pg.createStatement()) {
			// The whole fixture script is read as UTF-8 and sent as one string in a single execute
			// call, so the source rows exist before any test runs.
			st.execute(new String(Files.readAllBytes(Paths.get(FastTrackTest.class.getResource("/fixture.sql").toURI())),StandardCharsets.UTF_8));
		}
	}

	@AfterClass
	public static void close() throws SQLException {
		pg.close();
		mysql.close();
	}

	/** Drops the destination tables so each test starts with none. */
	static void drop(String... tables) throws SQLException {
		try (Statement st=mysql.createStatement()) {
			for (String t:tables) {
				// With "if exists", a table that is already absent is skipped rather than raising
				// an error.
				st.executeUpdate("drop table if exists "+t);
			}
		}
	}

	/** The rows the query gives on the destination, each as its columns joined by spaces. */
	static List<String> rows(String query) throws SQLException {
		List<String> rows=new ArrayList<>();
		try (Statement st=mysql.createStatement(); ResultSet rs=st.executeQuery(query)) {
			while (rs.next()) {
				StringBuilder sb=new StringBuilder();
				// JDBC columns are numbered from 1, so the loop runs from 1 up to the column
				// count.
				for (int i=1;i<=rs.getMetaData().getColumnCount();i++) {
					// A SQL NULL comes back from getString as null, which the builder writes as
					// "null", so a row with id 1000000022, type 7, name Temple and no ref reads
					// "1000000022 7 Temple null".
					sb.append(i>1?" ":"").append(rs.getString(i));
				}
				rows.add(sb.toString());
			}
		}
		// Tests compare the list's toString form, such as "[0]" for a single count.
		return rows;
	}

	@Test
	public void mainExtractsHighwaysInsideTheRegion() throws Exception {
		drop("osm_in","osm_highway_primary");
		FastTrack.main(new String[0]);
		assertEquals("[1000000020 highway_primary Inside LINESTRING(4.5 52,4.6 52.1)]",
			rows("select id,typeString,name,ST_AsText(geom) from osm_highway_primary").toString());
		assertEquals("[0]",rows("select count(*) from osm_in").toString());

		String password=System.getProperty("mysql.password");
		// The second run uses a refused password, and the test requires main to throw SQLException
		// rather than return normally.
		System.setProperty("mysql.password","wrong");
		try {
			FastTrack.main(new String[0]);
			fail("a refused login must not end as success");
		} catch (SQLException e) {
			// expected
		} finally {
			// Restoring the password in finally keeps later tests that read mysql.password working
			// even if the assertion fails.
			System.setProperty("mysql.password",password);
		}
	}

	@Test
	public void requestCopiesSelectedNodesWaysAndRelations() throws Exception {
		drop("t_copy");
		FastTrack ft=new FastTrack(pg,mysql,"t_copy",new String[] {"ref"},true);
		FastTrack.Request req=ft.newRequest();
		assertEquals(2,req.addTagClasses("attributes->'amenity'='place_of_worship'"));
		req.includeNodes(true);
		req.includeWays(true);
		req.includeRelations(true);
		req.setType(7);
		req.setExtraSrcFields(new String[] {"tagother->'ref'"});
		ft.executeRequest(req);
		// The ref column is filled from tagother->'ref' and holds null where a row has no such
		// tag.
		assertEquals("[30 7 Abbey B2, 1000000022 7 Temple null, 10000000010 7 Church A1, 10000000011 7 Chapel null]",
			rows("select id,type,name,ref from t_copy order by id").toString());

		// Zero extra source fields against one destination field must make executeRequest throw
		// SQLException whose message starts with "Params bad on exe".
		req.setExtraSrcFields(new String[0]);
		try {
			ft.executeRequest(req);
			fail("extra source and destination fields differ in number");
		} catch (SQLException e) {
			assertTrue(e.getMessage(),e.getMessage().startsWith("Params bad on exe"));
		}
	}

	@Test
	public void tagSelection() throws Exception {
		drop("t_none");
		FastTrack ft=new FastTrack(pg,mysql,"t_none");
		FastTrack.Request req=ft.newRequest();
		// The value contains a single quote, and the call must still return 1.
		assertEquals(1,req.addTagClasses("name","O'Brien"));
		req=ft.newRequest();
		// The selection matches nothing, but the count query below needs the destination table to
		// exist after executeRequest.
		assertEquals(0,req.addTagClasses("highway","none"));
		req.includeWays(true);
		ft.executeRequest(req);
		assertEquals("[0]",rows("select count(*) from t_none").toString());
	}

	@Test
	public void religionCallbackSetsTheTypeStringPerRow() throws Exception {
		drop("osm_amenity_place_of_worship");
		// For rows the callback handles, typeString becomes a value such as christian#catholic;
		// the other rows keep amenity_place_of_worship.
		FastTrack.importAreaFeatures(pg,mysql,"amenity",new String[] {"place_of_worship"},true,new ReligionCallback());
		assertEquals("[30 amenity_place_of_worship, 1000000022 christian#catholic, 10000000010 christian#catholic, 10000000011 amenity_place_of_worship]",
			rows("select id,typeString from osm_amenity_place_of_worship order by id").toString());
	}

	@Test
	public void pointAndLineFeatures() throws Exception {
		drop("osm_amenity_place_of_worship");
		FastTrack.importPointFeatures(pg,mysql,"amenity",new String[] {"place_of_worship"});
		assertEquals("[10000000010 amenity_place_of_worship, 10000000011 amenity_place_of_worship]",
			rows("select id,typeString from osm_amenity_place_of_worship order by id").toString());
		drop("osm_amenity_place_of_worship");
		FastTrack.importLineFeatures(pg,mysql,"amenity",new String[] {"place_of_worship"});
		assertEquals("[1000000022]",rows("select id from osm_amenity_place_of_worship").toString());
	}

	@Test
	public void geomIndexCanBeAddedLater() throws Exception {
		drop("t_index");
		// With false as the last argument, the table starts without a spatial index, which the
		// first check confirms.
		FastTrack ft=new FastTrack(pg,mysql,"t_index",new String[0],false);
		String spatial="select count(*) from information_schema.statistics where table_schema=database()"
			+" and table_name='t_index' and index_type='SPATIAL'";
		assertEquals("[0]",rows(spatial).toString());
		ft.createGeomIndex();
		assertEquals("[1]",rows(spatial).toString());
	}
}
