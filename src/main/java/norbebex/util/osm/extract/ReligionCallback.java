package norbebex.util.osm.extract;

/**
 * Uses religion and denomination as the type string, joined with '#'.
 */
final class ReligionCallback implements FastTrack.Callback {
	/**
	 * PostgreSQL concat skips nulls, so a row with neither tag yields "#". Adding it makes such
	 * rows fall back to typeString.
	 */
	public void callback(FastTrack.Request req) {
		try {
			req.setTypeStringField("concat(attributes->'religion','#',attributes->'denomination')");
			req.setNeedTagJoin(true);
			req.nullTypeStringValues.add("#");
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("RTE",e);
		}
	}
}
