/*
 * Keeps named values in a SQLite file. openFile opens the connection and creates the kv table, and
 * KV() returns the one KVTable, whose put and get turn values into serialized BLOBs and back.
 * openFile must run before any put or get, because both use the connection it sets. KVTable is an
 * inner class, so it reads the outer mConnection directly. Its synchronized methods lock the
 * single mKV object, so calls made through KV() never overlap.
 */
package com.telmelix.base;

import com.telmelix.base.storge.SqliteStorge;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Settings store: one key/value table in a SQLite file, values kept by Java serialization.
 */
public class SimpleDB {

    private Connection mConnection;
    private final KVTable mKV = new KVTable();

    /**
     * Opens or creates the file and its table; a failure is rethrown unchecked.
     */
    public void openFile(File file) {
        try {
            mConnection = new SqliteStorge(file, "").createConnection();
            try (Statement stmt = mConnection.createStatement()) {
                // IF NOT EXISTS lets a reopened file keep its rows. The name column is the primary
                // key, and the replace in put relies on that.
                stmt.execute("CREATE TABLE IF NOT EXISTS kv (name TEXT PRIMARY KEY, value BLOB)");
            }
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }

    public KVTable KV() {
        return mKV;
    }

    public class KVTable {

        /**
         * Stores the value in place of any earlier one.
         */
        public synchronized void put(String name, Serializable value) {
            // Because name is the primary key, a second put with the same name deletes the old row
            // and inserts the new one, so each name holds at most one value.
            try (PreparedStatement pstmt = mConnection.prepareStatement("INSERT OR REPLACE INTO kv (name, value) VALUES (?, ?)")) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // Closing the object stream before toByteArray flushes its buffered bytes; reading
                // the array earlier could miss the tail of the object. A null value is written as
                // a null reference, so a later get returns null rather than defaultValue.
                try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                    out.writeObject(value);
                }
                pstmt.setString(1, name);
                pstmt.setBytes(2, bytes.toByteArray());
                pstmt.executeUpdate();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }

        /**
         * The stored value, or defaultValue when the name is unset.
         */
        @SuppressWarnings("unchecked")
        public synchronized <T extends Serializable> T get(String name, T defaultValue) {
            try (PreparedStatement pstmt = mConnection.prepareStatement("SELECT value FROM kv WHERE name = ?")) {
                pstmt.setString(1, name);
                try (ResultSet rs = pstmt.executeQuery()) {
                    // Only a missing row gives defaultValue.
                    if (!rs.next()) {
                        return defaultValue;
                    }
                    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(rs.getBytes(1)))) {
                        // The cast is unchecked, so a stored value of another type fails with
                        // ClassCastException only where the caller uses it as T. I/O and
                        // class-loading failures from readObject are rethrown unchecked below.
                        return (T) in.readObject();
                    }
                }
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
    }
}
