/*
 * Stores map geometry by quadkey tile in an on-device SQLite database and reads it back as
 * segments for map matching. Tiles are written through the nested writer: addQuadtile opens a
 * transaction and records the tile, onNode and onSegment insert rows for it, and onDone either
 * commits or rolls back the whole tile. Segments are read by key or by bounding box; both queries
 * join each segment to the segments that leave its end node, and readSegments folds the joined
 * rows into one Segment per key with its outgoing node ids. One shared instance owns the single
 * connection that readers and the writer both use.
 */
package com.draradex.locationengine.apklib.cache;

import app.geo.BoundingBox;
import app.geo.GeoUtils;
import app.location.engine.ServiceProvider;
import app.location.tracking.GeomDatabaseService;
import app.geom.cache.GeomVisitor;
import app.geom.cache.SkipException;
import app.matching.model.NodeLocation;
import app.matching.model.Quadtile;
import app.matching.model.Segment;
import app.matching.model.SegmentKey;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;

import com.draradex.locationengine.apklib.util.EngineUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Provides access to a {@link SQLiteDatabase}.
 * 
 */
public class GeomDatabase
    implements GeomDatabaseService
{

    /**
     * Shared instance created lazily by getInstance; once set it is never replaced, so the first
     * Context given to getInstance fixes the database file.
     */
    static GeomDatabase instance;

    File databaseFile;
    GeomDatabaseHelper dbHelper;
    SQLiteDatabase database;
    /**
     * Zoom level at which getSegments turns a bounding box into quadkeys. Rows are matched by
     * exact quadkey string, so only tiles stored under quadkeys of this level are found by a
     * bounded query.
     */
    int zoomLevel;
    /**
     * Writer bound to the same connection as the readers; it holds the open transaction of the
     * tile being written.
     */
    GeomWriter writer;

    static class GeomDatabaseHelper
        extends SQLiteOpenHelper
    {

        GeomDatabaseHelper(Context context)
        {
            // The helper keeps the application context rather than the caller's, and opens the
            // named database file at schema version 1.
            super(context.getApplicationContext(), "DraradexGeomDatabase.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            StringBuilder sb = new StringBuilder();
            // One row per stored tile; create_da holds the wall-clock milliseconds at which the
            // tile was inserted.
            sb.append("create table quadtile (").append("_id integer primary key autoincrement,").append("quadkey text,").append("create_da integer);");
            db.execSQL(sb.toString());

            sb.setLength(0);
            // The unique quadkey index makes a second insert of the same tile fail with a
            // constraint error, which insertQuadtile turns into a SkipException.
            sb.append("create unique index quadtile_quadkey_idx on quadtile(quadkey);");
            db.execSQL(sb.toString());

            sb.setLength(0);
            // Node rows are scratch data for one tile: segment inserts look up coordinates here by
            // node_index, and a successful onDone deletes the tile's nodes again.
            sb.append("create table node (").append("_id integer primary key autoincrement,").append("node_id integer,").append("lat real,").append("lon real,").append("node_index integer,").append("quadkey text").append(");");
            db.execSQL(sb.toString());

            sb.setLength(0);
            // Together with "insert or ignore", this index drops a repeated node id within one
            // tile instead of failing.
            sb.append("create unique index node_node_id_quadkey_idx on node(node_id, quadkey);");
            db.execSQL(sb.toString());

            sb.setLength(0);
            // Serves the two node_index lookups in the segment insert, which is how segments find
            // their end points.
            sb.append("create index node_node_index_idx on node(node_index);");
            db.execSQL(sb.toString());

            sb.setLength(0);
            // Each segment copies the coordinates of both end nodes, so it stays readable after
            // the node rows of its tile are deleted.
            sb.append("create table segment (").append("_id integer primary key autoincrement,").append("start_node_id integer,").append("end_node_id integer,").append("start_node_lat real,").append("start_node_lon real,").append("end_node_lat real,").append("end_node_lon real,").append("speed real,").append("quadkey text").append(");");
            db.execSQL(sb.toString());

            sb.setLength(0);
            // A segment is unique per tile only; the same start and end pair may appear once under
            // each quadkey it was written with, which is why reads use distinct and deduplicate by
            // key.
            sb.append("create unique index segment_start_node_id_end_node_id_quadkey_idx on segment(start_node_id, end_node_id, quadkey);");
            db.execSQL(sb.toString());

            sb.setLength(0);
            sb.append("create index segment_start_node_id_end_node_id_idx on segment(start_node_id, end_node_id);");
            db.execSQL(sb.toString());

            sb.setLength(0);
            sb.append("create index segment_start_node_id_idx on segment(start_node_id);");
            db.execSQL(sb.toString());

            sb.setLength(0);
            sb.append("create index segment_start_node_lat_idx on segment(start_node_lat);");
            db.execSQL(sb.toString());

            sb.setLength(0);
            sb.append("create index segment_start_node_lon_idx on segment(start_node_lon);");
            db.execSQL(sb.toString());

            sb.setLength(0);
            sb.append("create index segment_end_node_id_idx on segment(end_node_id);");
            db.execSQL(sb.toString());

            sb.setLength(0);
            sb.append("create index segment_end_node_lat_idx on segment(end_node_lat);");
            db.execSQL(sb.toString());

            sb.setLength(0);
            sb.append("create index segment_end_node_lon_idx on segment(end_node_lon);");
            db.execSQL(sb.toString());

            sb.setLength(0);
            sb.append("create index segment_quadkey_idx on segment(quadkey);");
            db.execSQL(sb.toString());
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            StringBuilder sb = new StringBuilder();
            // The quadtile, segment and node tables are dropped before onCreate creates them again.
            sb.append("drop table if exists quadtile");
            db.execSQL(sb.toString());

            sb.setLength(0);
            sb.append("drop table if exists segment");
            db.execSQL(sb.toString());

            sb.setLength(0);
            sb.append("drop table if exists node");
            db.execSQL(sb.toString());

            onCreate(db);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            StringBuilder sb = new StringBuilder();
            sb.append("drop table if exists quadtile");
            db.execSQL(sb.toString());

            sb.setLength(0);
            sb.append("drop table if exists segment");
            db.execSQL(sb.toString());

            onCreate(db);
        }

    }

    private GeomDatabase(Context context)
    {
        // A single connection is kept open; instances are obtained through getInstance(Context).
        databaseFile = context.getDatabasePath("DraradexGeomDatabase.db");
        dbHelper = new GeomDatabaseHelper(context);
        zoomLevel = 14;
        // Opening writable creates the file and runs onCreate on first use, or onUpgrade or
        // onDowngrade when the stored version differs.
        database = dbHelper.getWritableDatabase();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            // Write-ahead logging exists from API 11 on; it lets reads on this connection proceed
            // alongside the writer's open transaction.
            database.enableWriteAheadLogging();
        }
        writer = new GeomWriter(database);
    }

    /**
     * Synchronized so concurrent first calls build only one instance; the Context argument is
     * ignored once the instance exists.
     */
    public synchronized static GeomDatabase getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new GeomDatabase(context);
        }
        return instance;
    }

    /**
     * Returns every stored tile with its creation time, an empty list when none are stored, and
     * null only if no database was opened.
     */
    public List<Quadtile> listQuadtiles()
    {
        final SQLiteDatabase database = this.database;
        if (database != null)
        {
            Cursor cursor = null;
            Quadtile quadtile;
            try
            {
                String sql = "select quadkey, create_da from quadtile";
                cursor = database.rawQuery(
                    sql,
                    null);
                List<Quadtile> list = new ArrayList<Quadtile>();
                while (cursor.moveToNext())
                {
                    quadtile = new Quadtile();
                    quadtile.setQuadkey(cursor.isNull(0) ? null : cursor.getString(0));
                    // A null create_da stays null instead of becoming 0 as getLong would return.
                    quadtile.setCreateDate((cursor.isNull(1) ? null : cursor.getLong(1)));
                    list.add(quadtile);
                }
                return list;
            }
            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
            }
        }
        else
        {
            return null;
        }
    }

    /**
     * All setup happens in the constructor, so the container has nothing left to provide.
     */
    public void initialize(ServiceProvider serviceProvider)
    {
        // NOP
    }

    /**
     * This method, onSegment and onDone forward to the writer and do nothing if it is absent; they
     * must follow a successful addQuadtile to have any effect.
     */
    @Override
    public void onNode(
        NodeLocation node,
        int nodeIndex)
    {
        final GeomWriter writer = this.writer;
        if (writer != null)
        {
            writer.onNode(
                node,
                nodeIndex);
        }
    }

    @Override
    public void onSegment(
        Segment segment,
        int startNodeIndex,
        int endNodeIndex)
    {
        final GeomWriter writer = this.writer;
        if (writer != null)
        {
            writer.onSegment(
                segment,
                startNodeIndex,
                endNodeIndex);
        }
    }

    /**
     * Gets a segment.
     * 
     * @param segmentKey the segment
     * @return the segment
     */
    public Segment getSegment(SegmentKey segmentKey)
    {
        final SQLiteDatabase database = this.database;
        if (database != null)
        {
            Cursor cursor = null;
            try
            {
                StringBuilder sb = new StringBuilder();
                // The left outer join yields one row per outgoing segment of the end node, or a
                // single row with a null outgoing id when none leaves it, so one key may produce
                // several rows.
                sb.append("select distinct s.start_node_id, s.end_node_id, s.start_node_lat, s.start_node_lon, s.end_node_lat, s.end_node_lon, s.speed, outgoing.end_node_id as outgoing from segment s left outer join segment outgoing on s.end_node_id = outgoing.start_node_id").append(" where s.start_node_id = ? and s.end_node_id = ?");
                final Map<SegmentKey, Segment> segments = readSegments(
                    cursor = database.rawQuery(
                        sb.toString(),
                        new String[] { String.valueOf(segmentKey.getStartNodeId()), String.valueOf(segmentKey.getEndNodeId()) }));
                // readSegments returns an empty map when no row matched, so the lookup gives null
                // for an unknown segment.
                return segments.get(segmentKey);
            }
            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
            }
        }
        else
        {
            return null;
        }
    }

    /**
     * Gets segments that intersect a bounding box.
     * <p>
     * The <code>segment</code> table may contain duplicate entries due to tiling. The duplicates are removed
     * by the distinct query and by indexing the result on {@link SegmentKey}.
     * </p>
     * 
     * @param boundingBox the bounding box
     * @return segments indexed by {@link SegmentKey}
     */
    public Map<SegmentKey, Segment> getSegments(BoundingBox boundingBox)
    {
        // Without finite bounds the query has no where clause and returns every stored segment;
        // otherwise it filters by the box's tiles and by coordinates.
        final SQLiteDatabase database = this.database;
        if (database != null)
        {
            Cursor cursor = null;
            try
            {
                final StringBuilder sb = new StringBuilder();
                String sql;
                String[] arguments = null;
                sql = "select distinct s.start_node_id, s.end_node_id, s.start_node_lat, s.start_node_lon, s.end_node_lat, s.end_node_lon, s.speed, outgoing.end_node_id as outgoing from segment s left outer join segment outgoing on s.end_node_id = outgoing.start_node_id";
                // A side equal to plus or minus Double.MAX_VALUE marks the box as unbounded; if
                // any side is unbounded, arguments stay null and the unfiltered query is used.
                if (boundingBox.getMaxLatitude() != Double.MAX_VALUE && boundingBox.getMinLongitude() != -Double.MAX_VALUE && boundingBox.getMinLatitude() != -Double.MAX_VALUE && boundingBox.getMaxLongitude() != Double.MAX_VALUE)
                {
                    // The first four elements of the result bound the tile loops below and the
                    // fifth is passed to getQuadkey as its level.
                    final int[] txty = GeoUtils.getTileRange(
                        boundingBox,
                        zoomLevel);
                    final List<String> quadkeys = new ArrayList<String>();
                    int tx;
                    int ty;
                    String quadkey;
                    for (tx = txty[0]; tx <= txty[2]; tx++)
                    {
                        for (ty = txty[1]; ty <= txty[3]; ty++)
                        {
                            quadkey = GeoUtils.getQuadkey(
                                tx,
                                ty,
                                txty[4]);
                            quadkeys.add(quadkey);
                        }
                    }
                    final int qN = quadkeys.size();
                    // Room for one argument per quadkey followed by eight bounds; for example a
                    // box covering 2 by 2 tiles gives 4 quadkeys, "?, ?, ?, ?" in the in list, and
                    // an array of 12.
                    arguments = new String[qN + 8];
                    int i = 0;
                    int j;
                    for (; i < qN; i++)
                    {
                        quadkey = quadkeys.get(i);
                        if (i > 0)
                        {
                            sb.append(", ");
                        }
                        sb.append("?");
                        arguments[i] = quadkey;
                    }

                    final String minLatitude = boundingBox.getMinLatitude().toString();
                    final String maxLatitude = boundingBox.getMaxLatitude().toString();
                    final String minLongitude = boundingBox.getMinLongitude().toString();
                    final String maxLongitude = boundingBox.getMaxLongitude().toString();
                    // Each bound is bound twice because every coordinate test is applied to both
                    // the start and the end node, in the order the placeholders appear in the
                    // query.
                    j = i;
                    arguments[j++] = minLatitude;
                    arguments[j++] = minLatitude;
                    arguments[j++] = maxLatitude;
                    arguments[j++] = maxLatitude;
                    arguments[j++] = minLongitude;
                    arguments[j++] = minLongitude;
                    arguments[j++] = maxLongitude;
                    arguments[j++] = maxLongitude;

                    // A segment passes if, for each side of the box, at least one of its end
                    // points is on the inner side. This is a coarse overlap test: a segment
                    // running from south of the box to north of it passes both latitude tests
                    // although neither end lies inside.
                    sql = "select distinct s.start_node_id, s.end_node_id, s.start_node_lat, s.start_node_lon, s.end_node_lat, s.end_node_lon, s.speed, outgoing.end_node_id as outgoing from segment s left outer join segment outgoing on s.end_node_id = outgoing.start_node_id"
                        + " where s.quadkey in (" + sb + ") and (s.start_node_lat > ? or s.end_node_lat > ?) and (s.start_node_lat < ? or s.end_node_lat < ?) and (s.start_node_lon > ? or s.end_node_lon > ?) and (s.start_node_lon < ? or s.end_node_lon < ?)";
                }

                // rawQuery accepts a null argument array, which is what the unbounded query
                // passes.
                cursor = database.rawQuery(
                    sql,
                    arguments);

                return readSegments(cursor);
            }
            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
            }
        }
        else
        {
            return null;
        }
    }

    /**
     * Column indexes below follow the select list shared by getSegment and getSegments, so those
     * queries must keep that column order.
     */
    Map<SegmentKey, Segment> readSegments(Cursor cursor)
    {
        final int startNodeId = 0;
        final int endNodeId = 1;
        final int startNodeLatitude = 2;
        final int startNodeLongitude = 3;
        final int endNodeLatitude = 4;
        final int endNodeLongitude = 5;
        final int speed = 6;
        final int outgoingEndNodeId = 7;
        // Insertion order follows the row order of the cursor, and the map key collapses rows that
        // differ only in their outgoing id.
        final Map<SegmentKey, Segment> segments = new LinkedHashMap<SegmentKey, Segment>();
        // Outgoing ids collected so far per segment; the set drops repeats that the join can
        // produce when a segment is stored under several quadkeys.
        final HashMap<SegmentKey, Set<Long>> outgoingIds = new HashMap<SegmentKey, Set<Long>>();
        while (cursor.moveToNext())
        {
            final Long sourceNodeId = cursor.isNull(startNodeId) ? null : cursor.getLong(startNodeId);
            final Long targetNodeId = cursor.isNull(endNodeId) ? null : cursor.getLong(endNodeId);
            final SegmentKey segmentKey = new SegmentKey(
                sourceNodeId,
                targetNodeId);
            // Only the first row of a key builds the segment; later rows for the same key
            // contribute just their outgoing id.
            Segment segment = segments.get(segmentKey);
            if (segment == null)
            {
                segment = new Segment();
                segments.put(
                    segmentKey,
                    segment);

                final Double startLatitude = cursor.isNull(startNodeLatitude) ? null : cursor.getDouble(startNodeLatitude);
                final Double startLongitude = cursor.isNull(startNodeLongitude) ? null : cursor.getDouble(startNodeLongitude);
                double degrees;
                double radians;

                // Stored coordinates are treated as degrees and turned into radians for
                // NodeLocation; the same applies to the end node below.
                degrees = startLatitude;
                radians = Math.toRadians(degrees);
                final NodeLocation startNode = new NodeLocation(
                    sourceNodeId,
                    radians,
                    Math.toRadians(startLongitude));
                segment.setStartNode(startNode);

                final Double endLatitude = cursor.isNull(endNodeLatitude) ? null : cursor.getDouble(endNodeLatitude);
                final Double endLongitude = cursor.isNull(endNodeLongitude) ? null : cursor.getDouble(endNodeLongitude);
                radians = Math.toRadians(endLatitude);
                final NodeLocation endNode = new NodeLocation(
                    targetNodeId,
                    radians,
                    Math.toRadians(endLongitude));
                segment.setEndNode(endNode);

                degrees = cursor.isNull(speed) ? (Double) null : cursor.getDouble(speed);
                segment.setSpeed(degrees);
            }
            final Long outgoingNodeId = cursor.isNull(outgoingEndNodeId) ? null : cursor.getLong(outgoingEndNodeId);
            if (outgoingNodeId != null)
            {
                Set<Long> outgoingEndNodeIds = outgoingIds.get(segmentKey);
                if (outgoingEndNodeIds == null)
                {
                    outgoingEndNodeIds = new HashSet<Long>();
                    outgoingIds.put(
                        segmentKey,
                        outgoingEndNodeIds);
                }
                // The outgoing array is rebuilt from the whole set each time a new id arrives; for
                // outgoing ids 7, 9 and 7 it is set twice, ending with two elements, in HashSet
                // iteration order.
                if (outgoingEndNodeIds.add(outgoingNodeId))
                { // if a segment *has* a new outgoing node
                    final long[] outgoing = new long[outgoingEndNodeIds.size()];
                    int i = 0;
                    for (Long id : outgoingEndNodeIds)
                    {
                        outgoing[i++] = id;
                    }
                    segment.setOutgoing(outgoing);
                }
            }
        }
        return segments;
    }

    @Override
    public void onDone(boolean successful)
    {
        final GeomWriter writer = this.writer;
        if (writer != null)
        {
            writer.onDone(successful);
        }
    }

    /**
     * Removes a tile and every node and segment row stored under its quadkey in one transaction,
     * so a failure leaves all three tables unchanged.
     */
    public void deleteQuadkey(String quadkey)
    {
        final SQLiteDatabase database = this.database;
        if (database != null)
        {
            SQLiteStatement statement = null;
            // Non-exclusive transactions exist from API 11 on; with write-ahead logging they let
            // readers continue during the delete.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                database.beginTransactionNonExclusive();
            }
            else
            {
                database.beginTransaction();
            }
            try
            {
                statement = database.compileStatement("delete from quadtile where quadkey = ?");
                EngineUtils.bindNullableString(
                    statement,
                    1,
                    quadkey);
                statement.execute();
                statement.close();

                statement = database.compileStatement("delete from node where quadkey = ?");
                EngineUtils.bindNullableString(
                    statement,
                    1,
                    quadkey);
                statement.execute();
                statement.close();

                statement = database.compileStatement("delete from segment where quadkey = ?");
                EngineUtils.bindNullableString(
                    statement,
                    1,
                    quadkey);
                statement.execute();
                statement.close();

                // Only reached after all three deletes succeeded; if any statement throws,
                // endTransaction in the finally block rolls the deletes back.
                database.setTransactionSuccessful();
            }
            finally
            {
                // Closes the statement left open when an execute throws part way through.
                if (statement != null)
                {
                    statement.close();
                }
                database.endTransaction();
            }
        }
    }

    /**
     * Gets the database size in bytes.
     * 
     * @return the database size in bytes
     */
    public long getDatabaseSize()
    {
        final File databaseFile = this.databaseFile;
        // Counts only the main database file; File.length also gives 0 for a file that does not
        // exist.
        return (databaseFile == null) ? 0 : databaseFile.length();
    }

    /**
     * Starts writing a tile; the caller must follow with onNode and onSegment calls and finish
     * with onDone, which ends the transaction opened here.
     */
    public void addQuadtile(String quadkey)
    {
        final GeomWriter writer = this.writer;
        if (writer != null)
        {
            writer.insertQuadtile(quadkey);
        }
    }

    /**
     * Writes one tile at a time. insertQuadtile leaves its transaction open and records the tile's
     * quadkey; onNode and onSegment write into that transaction while the quadkey is set; onDone
     * commits or rolls back, clears the quadkey and releases the cached statements.
     */
    static class GeomWriter
        implements GeomVisitor
    {

        SQLiteDatabase database;

        long lastWriteMillis;
        /**
         * Quadkey of the tile being written; it is null before the first tile and after each
         * onDone, and while null the visitor methods write nothing.
         */
        String quadkey;
        /**
         * Both statements are compiled on first use within a tile and reused with cleared
         * bindings, then closed by onDone.
         */
        SQLiteStatement nodeStatement;
        SQLiteStatement segmentStatement;

        GeomWriter(SQLiteDatabase database)
        {
            this.database = database;
        }

        /**
         * Add a quadkey tile.
         * 
         * @param quadkey the quadkey
         */
        public void insertQuadtile(String quadkey)
        {
            final SQLiteDatabase database = this.database;
            if (database != null)
            {
                lastWriteMillis = System.currentTimeMillis();
                // The transaction begun here is deliberately not ended on success; it stays open
                // until onDone ends it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                {
                    database.beginTransactionNonExclusive();
                }
                else
                {
                    database.beginTransaction();
                }
                SQLiteStatement statement = null;
                try
                {
                    statement = database.compileStatement("insert into quadtile(quadkey, create_da) values (?, ?)");
                    EngineUtils.bindNullableString(
                        statement,
                        1,
                        quadkey);
                    EngineUtils.bindNullableLong(
                        statement,
                        2,
                        Long.valueOf(System.currentTimeMillis()));
                    statement.execute();
                    // Set only after the insert succeeded, so a duplicate tile leaves the quadkey
                    // unset and the visitor methods do nothing for it.
                    this.quadkey = quadkey;
                }
                catch (SQLiteConstraintException exception)
                {
                    // A duplicate tile hits the unique quadkey index; the transaction is ended
                    // unmarked, which rolls it back, before SkipException reaches the caller.
                    database.endTransaction();
                    throw new SkipException(); // already exists
                }
                finally
                {
                    // Only the compiled statement is released here; the transaction stays open for
                    // the node and segment writes.
                    if (statement != null)
                    {
                        statement.close();
                    }
                }
            }
        }

        @Override
        public void onNode(
            NodeLocation node,
            int nodeIndex)
        {
            final SQLiteDatabase database = this.database;
            final String quadkey = this.quadkey;
            if (database != null && quadkey != null)
            {
                if (nodeStatement == null)
                {
                    nodeStatement = database.compileStatement("insert or ignore into node(node_id, lat, lon, node_index, quadkey) values (?, ?, ?, ?, ?)");
                }
                else
                {
                    // Clearing old bindings keeps a value from the previous node out of this
                    // insert.
                    nodeStatement.clearBindings();
                }
                final SQLiteStatement statement = nodeStatement;
                EngineUtils.bindNullableLong(
                    statement,
                    1,
                    Long.valueOf(node.getNodeId()));
                EngineUtils.bindNullableDouble(
                    statement,
                    2,
                    node.getLatitude());
                EngineUtils.bindNullableDouble(
                    statement,
                    3,
                    node.getLongitude());
                EngineUtils.bindNullableInt(
                    statement,
                    4,
                    Integer.valueOf(nodeIndex));
                EngineUtils.bindNullableString(
                    statement,
                    5,
                    quadkey);

                // Runs inside the tile's open transaction, so nothing is visible to other
                // connections until onDone commits.
                statement.execute();
            }
        }

        @Override
        public void onSegment(
            Segment segment,
            int startNodeIndex,
            int endNodeIndex)
        {
            final SQLiteDatabase database = this.database;
            final String quadkey = this.quadkey;
            if (database != null && quadkey != null)
            {
                if (segmentStatement == null)
                {
                    StringBuilder sb = new StringBuilder();
                    // Copies both end points from node rows by their indexes into a single-row
                    // join; if either index has no node row, the join is empty and no segment is
                    // inserted. Nodes must therefore be written before the segments that refer to
                    // them.
                    sb.append("insert or ignore into segment(start_node_id, end_node_id, start_node_lat, start_node_lon, end_node_lat, end_node_lon, speed, quadkey) select start.node_id, end.node_id, start.lat, start.lon, end.lat, end.lon, ?, ? from (select ? as start_node_index, ? as end_node_index) n inner join node start on n.start_node_index = start.node_index inner join node end on n.end_node_index = end.node_index");
                    segmentStatement = database.compileStatement(sb.toString());
                }
                else
                {
                    segmentStatement.clearBindings();
                }
                final SQLiteStatement statement = segmentStatement;
                EngineUtils.bindNullableDouble(
                    statement,
                    1,
                    Double.valueOf(segment.getSpeed()));
                EngineUtils.bindNullableString(
                    statement,
                    2,
                    quadkey);
                EngineUtils.bindNullableInt(
                    statement,
                    3,
                    Integer.valueOf(startNodeIndex));
                EngineUtils.bindNullableInt(
                    statement,
                    4,
                    Integer.valueOf(endNodeIndex));

                // A duplicate of a segment already stored for this tile is ignored rather than
                // failing.
                statement.execute();
            }
        }

        @Override
        public void onDone(boolean successful)
        {
            final SQLiteDatabase database = this.database;
            final String quadkey = this.quadkey;
            if (database != null && quadkey != null)
            {
                try
                {
                    // Returning here skips setTransactionSuccessful, so the outer finally ends the
                    // transaction as a rollback and the quadtile, node and segment rows of this
                    // tile are all discarded.
                    if (!successful)
                    { // incomplete tiles are not committed
                        return;
                    }

                    // prune the data
                    SQLiteStatement statement = null;
                    try
                    {
                        // Deleting the tile's node rows leaves the node table empty between tiles,
                        // so node_index values of the next tile cannot match nodes from this one.
                        statement = database.compileStatement("delete from node where quadkey = ?");
                        EngineUtils.bindNullableString(
                            statement,
                            1,
                            quadkey);
                        statement.execute();
                        // Marks the whole tile, including the quadtile row inserted by
                        // insertQuadtile, as committed when the transaction ends below.
                        database.setTransactionSuccessful();
                        final long pruneMillis = System.currentTimeMillis();
                    }
                    finally
                    {
                        if (statement != null)
                        {
                            statement.close();
                        }
                    }
                }
                finally
                {
                    // Runs on both outcomes, so the writer is ready for the next insertQuadtile
                    // and the statements are recompiled for it.
                    this.quadkey = null;
                    if (nodeStatement != null)
                    {
                        nodeStatement.close();
                        nodeStatement = null;
                    }
                    if (segmentStatement != null)
                    {
                        segmentStatement.close();
                        segmentStatement = null;
                    }
                    // Ends the transaction begun in insertQuadtile: a commit if it was marked
                    // successful above, otherwise a rollback.
                    database.endTransaction();
                }
            }
        }

    }

}
