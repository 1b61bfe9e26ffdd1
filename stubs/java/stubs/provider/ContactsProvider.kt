// A stand-in for Android's contacts provider (authority com.android.contacts, ContactsContract),
// written for this project: Robolectric has none. Tests register it with
// Robolectric.setupContentProvider(ContactsProvider::class.java, "com.android.contacts").
// It keeps ContactsContract.Data rows (each with its raw_contact_id, mimetype and data columns) in
// an in-memory SQLite database; a query on Data sees each row with its contact's id, lookup key
// and display name (the data1 of the contact's StructuredName row), as the real provider joins them.
package stubs.provider

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data

class ContactsProvider : ContentProvider() {

    private val db: SQLiteDatabase by lazy {
        object : SQLiteOpenHelper(context, null, null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL, " +
                    (1..15).joinToString(", ") { "data$it TEXT" } + ")")
                db.execSQL("CREATE VIEW view_data AS SELECT d.*, d.raw_contact_id AS contact_id, CAST(d.raw_contact_id AS TEXT) AS lookup, " +
                    "(SELECT n.data1 FROM data n WHERE n.raw_contact_id=d.raw_contact_id AND n.mimetype='${StructuredName.CONTENT_ITEM_TYPE}') " +
                    "AS display_name FROM data d")
            }
            override fun onUpgrade(db: SQLiteDatabase, old: Int, new: Int) {}
        }.writableDatabase
    }

    override fun onCreate() = true

    override fun getType(uri: Uri): String? = null

    /** Only ContactsContract.Data is kept. */
    private fun check(uri: Uri) = require(uri.pathSegments.firstOrNull() == "data") { "Unknown contacts URI $uri" }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        check(uri)
        return db.query("view_data", projection, selection, selectionArgs, null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        check(uri)
        return ContentUris.withAppendedId(Data.CONTENT_URI, db.insertOrThrow("data", null, values))
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        check(uri)
        return db.update("data", values, selection, selectionArgs)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        check(uri)
        return db.delete("data", selection, selectionArgs)
    }
}
