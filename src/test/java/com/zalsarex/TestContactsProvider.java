/*
 * Answers contact queries from three SQLite tables in a database held only in memory: the URI's
 * last path segment names the table, so URIs ending in contacts, phones or emails land on the
 * matching table. When the URI carries account parameters, the caller's selection is wrapped with
 * an account filter. addContact fills the tables with one contacts row plus one row per phone and
 * per email, all keyed by the contact id as text. Only query returns data; insert, delete and
 * update throw.
 */
package com.zalsarex;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.Arrays;

/**
 * Stand-in for the device's contacts provider: contacts, phones and emails in an in-memory
 * database, answering the queries of ContactsContract that the app makes.
 */
public class TestContactsProvider extends ContentProvider {
    /**
     * create(null) opens a database with no file, so each provider instance starts empty and
     * nothing persists between tests.
     */
    private final SQLiteDatabase db = SQLiteDatabase.create(null);

    @Override
    public boolean onCreate() {
        // Column names follow the ContactsContract columns the queries use, such as data1 for the
        // phone number or email address; in_default_directory is always stored as '1'.
        db.execSQL("CREATE TABLE contacts (_id TEXT, display_name TEXT, in_default_directory TEXT,"
                + " account_name TEXT, account_type TEXT)");
        db.execSQL("CREATE TABLE phones (contact_id TEXT, data1 TEXT)");
        db.execSQL("CREATE TABLE emails (contact_id TEXT, data1 TEXT)");
        return true;
    }

    void addContact(String id, String name, String accountName, String accountType, String[] phones, String... emails) {
        db.execSQL("INSERT INTO contacts VALUES (?, ?, '1', ?, ?)", new Object[]{id, name, accountName, accountType});
        for (String phone : phones) {
            db.execSQL("INSERT INTO phones VALUES (?, ?)", new Object[]{id, phone});
        }
        for (String email : emails) {
            db.execSQL("INSERT INTO emails VALUES (?, ?)", new Object[]{id, email});
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String accountName = uri.getQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME);
        if (accountName != null) {
            selection = "(" + selection + ") AND account_name = ? AND account_type = ?";
            selectionArgs = new String[]{accountName, uri.getQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE)};
        }
        // A projection naming _count becomes a row count, so a count query gets one row whose
        // _count holds the number of matching rows.
        if (Arrays.asList(projection).contains("_count")) {
            projection = new String[]{"COUNT(*) AS _count"};
        }
        return db.query(uri.getLastPathSegment(), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
