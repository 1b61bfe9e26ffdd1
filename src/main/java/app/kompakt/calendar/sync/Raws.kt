/*
 * Stores each item's raw calendar text in a local SQLite table, keyed by calendar and name,
 * together with its etag, its owning account and a skip flag. put writes a row and replaces any
 * existing row with the same key, delete removes one row, and list reads back every row of one
 * calendar as Raw values. The table and its account index are created once, and onUpgrade changes
 * nothing.
 */
package app.kompakt.calendar.sync

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class Raws(
  context: Context,
  name: String,
  factory: SQLiteDatabase.CursorFactory?,
  version: Int,
) : SQLiteOpenHelper(context, name, factory, version) {
  override fun onCreate(db: SQLiteDatabase) {
    db.execSQL(
      "CREATE TABLE raws (" +
        "account TEXT NOT NULL, " +
        "calendar TEXT NOT NULL, " +
        "name TEXT NOT NULL, " +
        "etag TEXT NOT NULL, " +
        "ics TEXT NOT NULL, " +
        "skip INTEGER NOT NULL DEFAULT 0, " +
        "PRIMARY KEY (calendar, name))",
    )
    // account is not part of the key, so it has its own index.
    db.execSQL("CREATE INDEX raws_account ON raws (account)")
  }

  override fun onUpgrade(
    db: SQLiteDatabase,
    old: Int,
    new: Int,
  ) {}

  fun put(
    account: String?,
    calendar: String,
    name: String,
    tag: String?,
    text: String,
    skip: Boolean,
  ) {
    // CONFLICT_REPLACE makes a second put for the same calendar and name overwrite the earlier
    // row.
    writableDatabase.insertWithOnConflict(
      "raws",
      null,
      ContentValues().apply {
        put("account", account)
        put("calendar", calendar)
        put("name", name)
        put("etag", tag)
        put("ics", text)
        put("skip", if (skip) 1 else 0)
      },
      SQLiteDatabase.CONFLICT_REPLACE,
    )
  }

  fun delete(
    calendar: String,
    name: String,
  ) {
    writableDatabase.delete(
      "raws",
      "calendar=? AND name=?",
      arrayOf(calendar, name),
    )
  }

  /** The rows kept for [calendar]. */
  fun list(calendar: String): List<Raw> =
    readableDatabase.query("raws", arrayOf("name", "etag", "ics", "skip"), "calendar=?", arrayOf(calendar), null, null, null)
      .use { c -> buildList { while (c.moveToNext()) add(Raw(c.getString(0), c.getString(1), c.getString(2), c.getInt(3) != 0)) } }

  /**
   * Raw holds one row without its account or calendar; skip is true when the stored integer is not
   * 0.
   */
  data class Raw(
    val name: String,
    val etag: String,
    val text: String,
    val skip: Boolean,
  )
}
