/*
 * Stores clients and their tags in a local SQLite database that is opened once per process through
 * getInstance. Each client row is keyed by type and package name, and tag rows refer to a client
 * by the same pair. queryClient runs a left join and passes the cursor to readClients, which folds
 * the one-row-per-tag result back into Client objects. insertClient and updateClient write the
 * client row and then call insertTags to replace that client's tags. All of this work goes through
 * the single writable database opened in the constructor.
 */
package com.draradex.locationengine.apklib;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.draradex.locationengine.apklib.util.EngineUtils;
import com.draradex.locationengine.apklib.model.Client;
import com.draradex.locationengine.apklib.model.ClientKey;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Internal client database.
 */
public class ClientDatabase
{
    /**
     * Shared singleton: null until the first getInstance call and never reset afterwards.
     */
    static ClientDatabase instance;


    private ClientDatabase(Context context)
    {
        this.helper = new DatabaseHelper(context);
        // Opening the writable database here runs the helper's onCreate on first use, or
        // onUpgrade/onDowngrade when the stored version differs from 3, so schema work happens
        // inside this constructor.
        this.database = helper.getWritableDatabase();
    }
    
    
    /**
     * Synchronized so that two threads calling at the same time cannot each build a helper; later
     * calls return the first instance and ignore their context argument.
     */
    public synchronized static ClientDatabase getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new ClientDatabase(context);
        }
        
        return instance;
    }


    // map client key -> client
    Map<ClientKey, Client> readClients(Cursor cursor)
    {
        // LinkedHashMap keeps clients in cursor order. The cursor must supply columns type,
        // package name, receiver class, tag key and tag value, in that order.
        Map<ClientKey, Client> result = new LinkedHashMap<ClientKey, Client>();
        
        while (cursor.moveToNext())
        {
            String type = !cursor.isNull(0) ? cursor.getString(0) : null;
            String packageName = !cursor.isNull(1) ? cursor.getString(1) : null;
            
            ClientKey clientKey = new ClientKey(type, packageName);
         
            // The join repeats the client columns on every tag row, so a client with tags "a" and
            // "b" arrives as two rows; the second row finds the client already in the map and only
            // adds its tag.
            Client client = result.get(clientKey);
            
            // create the client first
            if (client == null)
            {
                client = new Client();
                client.setType(type);
                client.setPackageName(packageName);
                client.setReceiverClass(!cursor.isNull(2) ? cursor.getString(2) : null);
                
                // store the client by key
                result.put(clientKey,  client);
            }
            
            // tag columns follow the receiver class column
            int i = 3;
            
            // add a tag if required
            String tagKey = !cursor.isNull(i) ? cursor.getString(i) : null;
            // A client with no tags arrives as one row whose tag columns are null from the left
            // join, so it gets no tags map at all rather than an empty one.
            if (tagKey != null)
            {
                Map<String, String> tags = client.getTags();
                if (tags == null)
                {
                    tags = new HashMap<String, String>();
                    client.setTags(tags);
                }
                
                String tagValue = !cursor.isNull(i + 1) ? cursor.getString(i + 1) : null;
                // A null tag value is kept as a null map entry.
                tags.put(tagKey, tagValue);
            }
        }
        
        return result;
    }
    
    /*
     * Internal properties.
     */
    DatabaseHelper helper;
    SQLiteDatabase database;
    


    /**
     * Database opener/helper. 
     */
    static class DatabaseHelper extends SQLiteOpenHelper
    {
        DatabaseHelper(Context context)
        {
            // The helper is given the application context rather than the caller's context.
            super(context.getApplicationContext(), "DraradexLocationEngineDatabase.db", null, 3 /*version*/);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            String sql;
         
            // client table
            sql = "create table client ("
                + "_id integer primary key autoincrement,"
                + "type text,"
                + "package_name text,"
                + "receiver_class text);";
            
            db.execSQL(sql);
            
            // The unique index allows one client row per type and package name pair, so inserting
            // an existing pair fails and has to go through updateClient instead; rows with a null
            // in either column are not constrained, because SQLite treats nulls as distinct.
            sql = "create unique index client_type_package_name_idx on client(type, package_name);";
            
            db.execSQL(sql);
            
            // tags table
            sql = "create table tags ("
                    + "_id integer primary key autoincrement,"
                    + "type text,"
                    + "package_name text,"
                    + "key text,"
                    + "value text);";
                
            db.execSQL(sql);
            
            // Not unique, because one client may have many tag rows under the same pair.
            sql = "create index tags_type_package_name_idx on tags(type, package_name);";
            
            db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            String sql;
            
            // Any version change discards all stored clients and tags and then rebuilds the empty
            // schema through onCreate.
            sql = "drop table if exists client";
            
            db.execSQL(sql);
            sql = "drop table if exists tags";
            
            db.execSQL(sql);
            
            onCreate(db);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // A downgrade is handled the same way, which replaces SQLiteOpenHelper's default
            // behaviour of throwing on a downgrade.
            onUpgrade(db, oldVersion, newVersion);
        }
    }
    
    /**
     * Reads a matching {@link Client} for the specified {@link ClientKey}.
     */
    Client queryClient(SQLiteDatabase database, ClientKey clientKey)
    {
        Cursor cursor = null;
        try
        {
            // read client/tags
            String sql = "select distinct c.type, c.package_name, c.receiver_class, t.key, t.value "
                    + "from client c "
                    + "left outer join tags t on c.type = t.type and c.package_name = t.package_name "
                    + "where c.type = ? and c.package_name = ?";
            
            // The where clause restricts the rows to the requested type and package name, and
            // distinct drops rows that are exact duplicates.
            cursor = database.rawQuery(sql, new String[] { clientKey.getType(), clientKey.getPackageName() });

            // maintain a map by client key
            Map<ClientKey, Client> clients = readClients(cursor);
            
            // return the requested client
            return clients.get(clientKey);
        }
        finally
        {
            // The cursor is closed even when reading it throws.
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }
    
    /**
     * Reads an existing/inserted {@link Client} for the specified {@link ClientKey}.
     */
    public Client getClient(ClientKey clientKey)
    {
        // Returns null when no database is held or when no client row matches; the match is exact
        // on both type and package name.
        SQLiteDatabase database = this.database;
        
        if (database != null)
        {
            return queryClient(database, clientKey);
        }
        
        return null;
    }
    
    /**
     * Inserts the specified {@link Client}.
     */
    void insertClient(SQLiteDatabase database, Client client)
    {
        SQLiteStatement stmt = null;
        try
        {
            // type, package, receiver
            stmt = database.compileStatement("insert into client (type, package_name, receiver_class) values (?, ?, ?)");
            // Pre-increment gives the 1-based positions 1, 2 and 3 that match the placeholders.
            int i = 0;
            EngineUtils.bindNullableString(stmt, ++i, client.getType());
            EngineUtils.bindNullableString(stmt, ++i, client.getPackageName());
            EngineUtils.bindNullableString(stmt, ++i, client.getReceiverClass());
            
            stmt.execute();
            stmt.close();
            // Nulling the statement after closing it tells the finally block not to close it
            // again, while the finally block still covers a throw from execute.
            stmt = null;
            
            // Tags are written only after the client row succeeds; an exception from execute skips
            // them.
            insertTags(database, client);
        }
        finally
        {
            if (stmt != null)
            {
                stmt.close();
            }
        }
    }
    
    /**
     * Inserts existing {@link Client} tags.
     */
    void insertTags(SQLiteDatabase database, Client client)
    {
        SQLiteStatement stmt = null;
        try
        {
            // purge existing/insert new
            Map<String, String> tags = client.getTags();
            // With a null or empty tags map nothing is deleted, so the stored tags for the client
            // are left unchanged.
            if (tags != null && tags.size() > 0)
            {
                String type = client.getType();
                String packageName = client.getPackageName();

                // Existing tags for the pair are deleted first so that the map fully replaces
                // them.
                stmt = database.compileStatement("delete from tags where type = ? and package_name = ?");
                int i = 0;
                EngineUtils.bindNullableString(stmt, ++i, type);
                EngineUtils.bindNullableString(stmt, ++i, packageName);
                
                stmt.execute();
                stmt.close();
                stmt = null;
            
                // insert new tags
                stmt = database.compileStatement("insert into tags(type, package_name, key, value) values (?, ?, ?, ?)");
                
                for (String key : tags.keySet())
                {
                    String value = tags.get(key);
                    // only non-blank values
                    if (value != null && value.trim().length() > 0)
                    {
                        // One compiled insert is reused for every tag, with all four parameters
                        // rebound each time; the finally block closes it after the loop.
                        stmt.clearBindings();
                        
                        i = 0;
                        EngineUtils.bindNullableString(stmt, ++i, type);
                        EngineUtils.bindNullableString(stmt, ++i, packageName);
                        EngineUtils.bindNullableString(stmt, ++i, key);
                        EngineUtils.bindNullableString(stmt, ++i, value);
                        
                        stmt.execute();
                        
                        // don't close the stmt
                    }
                }
            }
        }
        finally
        {
            if (stmt != null)
            {
                stmt.close();
            }
        }
    }
    
    /**
     * Updates the specified {@link Client} by receiver class.
     */
    void updateClient(SQLiteDatabase database, Client client)
    {
        SQLiteStatement stmt = null;
        try
        {
            // Only the receiver class changes, and type and package name select the row. If no row
            // matches, nothing is updated, yet insertTags still runs and writes tag rows for the
            // pair.
            stmt = database.compileStatement("update client set receiver_class = ? where type = ? and package_name = ?");
            int i = 0;
            EngineUtils.bindNullableString(stmt, ++i, client.getReceiverClass());
            EngineUtils.bindNullableString(stmt, ++i, client.getType());
            EngineUtils.bindNullableString(stmt, ++i, client.getPackageName());
            
            stmt.execute();
            stmt.close();
            stmt = null;
            
            insertTags(database, client);
        }
        finally
        {
            if (stmt != null)
            {
                stmt.close();
            }
        }
    }
}
