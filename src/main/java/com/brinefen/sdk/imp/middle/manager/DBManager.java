/*
 * Wraps one writable SQLite connection opened through DBHelper and turns raw SQL into Java
 * results. querySQLite gives every row as a map of column name to text, updateSQLite runs a write
 * and reports failure as false, and queryAll and queryAllChat map rows to Message objects, the
 * chat form also reading imgUrl. The connection stays open from construction until close, so calls
 * made after close fail.
 */
package com.brinefen.sdk.imp.middle.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.brinefen.sdk.imp.middle.common.DBHelper;
import com.brinefen.sdk.imp.middle.data.Message;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Runs SQLFunction's statements on chat.db, the database DBHelper owns.
 */
public class DBManager {
    private DBHelper helper;
    private SQLiteDatabase db;

    public DBManager(Context context) {
        helper = new DBHelper(context);
        // Opened once here, so every method below shares this one connection.
        db = helper.getWritableDatabase();
    }

    /**
     * Makes sure message1 and chat1 exist. chat1 has message1's columns plus imgUrl.
     */
    public void createMessage() {
        helper.createMessage(db);
        // IF NOT EXISTS makes repeated calls harmless; an existing chat1 is left as it is, even if
        // its columns differ.
        db.execSQL("CREATE TABLE IF NOT EXISTS chat1(id INTEGER PRIMARY KEY,uuid TEXT, content_id INTEGER, content TEXT, data BLOB, path TEXT, type INTEGER, msg_type INTEGER, sender_id INTEGER, receiver_id INTEGER, create_time INTEGER, flag INTEGER, msg_id INTEGER, uploaded INTEGER, imgUrl TEXT)");
    }

    /**
     * Each row as a column name to text map. SQL NULL comes back as "".
     */
    public ArrayList<HashMap<String, String>> querySQLite(String sql, String[] args) {
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        Cursor cursor = db.rawQuery(sql, args);
        try {
            while (cursor.moveToNext()) {
                HashMap<String, String> row = new HashMap<String, String>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // getType is checked first because getString on a NULL column gives null;
                    // mapping it to "" means callers never see null values.
                    if (cursor.getType(i) == Cursor.FIELD_TYPE_NULL) {
                        row.put(cursor.getColumnName(i), "");
                    } else if (cursor.getType(i) == Cursor.FIELD_TYPE_BLOB) {
                        // Blob bytes are decoded with the platform's default charset.
                        row.put(cursor.getColumnName(i), new String(cursor.getBlob(i)));
                    } else {
                        row.put(cursor.getColumnName(i), cursor.getString(i));
                    }
                }
                list.add(row);
            }
        } finally {
            // Closing in finally releases the cursor even when reading a row throws.
            cursor.close();
        }
        return list;
    }

    /**
     * Returns false when the statement fails, for example on a repeated primary key.
     */
    public boolean updateSQLite(String sql, Object[] args) {
        try {
            // execSQL with bind arguments rejects a null array, so a missing one becomes an empty
            // array.
            db.execSQL(sql, args == null ? new Object[0] : args);
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    public ArrayList<Message> queryAll(String sql, String[] args) {
        return queryMessages(sql, args, false);
    }

    public ArrayList<Message> queryAllChat(String sql, String[] args) {
        return queryMessages(sql, args, true);
    }

    private ArrayList<Message> queryMessages(String sql, String[] args, boolean chat) {
        ArrayList<Message> list = new ArrayList<Message>();
        // Columns are found by name below, so the SELECT may list them in any order but must
        // include all of them; a missing one makes getColumnIndexOrThrow throw
        // IllegalArgumentException.
        Cursor c = db.rawQuery(sql, args);
        try {
            while (c.moveToNext()) {
                // Non-chat queries leave imgUrl null instead of reading a column that message1
                // lacks.
                list.add(new Message(c.getLong(c.getColumnIndexOrThrow("id")),
                        c.getString(c.getColumnIndexOrThrow("uuid")),
                        c.getLong(c.getColumnIndexOrThrow("content_id")),
                        c.getString(c.getColumnIndexOrThrow("content")),
                        c.getBlob(c.getColumnIndexOrThrow("data")),
                        c.getString(c.getColumnIndexOrThrow("path")),
                        c.getInt(c.getColumnIndexOrThrow("type")),
                        c.getInt(c.getColumnIndexOrThrow("msg_type")),
                        c.getLong(c.getColumnIndexOrThrow("sender_id")),
                        c.getLong(c.getColumnIndexOrThrow("receiver_id")),
                        c.getLong(c.getColumnIndexOrThrow("create_time")),
                        c.getInt(c.getColumnIndexOrThrow("flag")),
                        c.getLong(c.getColumnIndexOrThrow("msg_id")),
                        c.getInt(c.getColumnIndexOrThrow("uploaded")),
                        chat ? c.getString(c.getColumnIndexOrThrow("imgUrl")) : null));
            }
        } finally {
            c.close();
        }
        return list;
    }

    public void close() {
        // Only the database is closed; a later call on this manager fails on the closed
        // connection.
        db.close();
    }
}
