/*
 * Keeps Favorite objects in one SQLite table behind Android's SQLiteOpenHelper, which runs
 * onCreate the first time the database file is opened. getFavorites appends every row to a
 * caller's list. saveFavorite handles both insert and update with a single replace-on-conflict
 * insert, and gives an unplaced favorite a position. deleteFavorite removes by favId. Each method
 * catches its own SQL failure and reports it as false.
 */
package com.velrilia.ticketappframework.services.localappdb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The favorites, kept on the device in one SQLite table. Calls are synchronous; each returns
 * false on a database error.
 */
public class FavoritesInterface extends SQLiteOpenHelper
{
    private static final String TABLE = "favorites";

    public FavoritesInterface(Context context)
    {
        super(context, "favorites.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // The columns carry the Favorite field names that the read and write code uses.
        // AUTOINCREMENT stops SQLite from giving a deleted row's id to a new favorite.
        db.execSQL("CREATE TABLE " + TABLE + " (favId INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
                + " destinationName TEXT, destinationId TEXT, latitude INTEGER, longitude INTEGER,"
                + " sortOrderIdx INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    /** Adds the stored favorites to the list, in sortOrderIdx order. */
    public boolean getFavorites(ArrayList<Favorite> list)
    {
        // favId breaks ties among equal places, so the order is stable. The list is appended to
        // and never cleared here, and rows read before a failure stay in it. getColumnIndexOrThrow
        // raises IllegalArgumentException for a missing column, which is caught below.
        try (Cursor c = getReadableDatabase().query(TABLE, null, null, null, null, null, "sortOrderIdx, favId")) {
            while (c.moveToNext()) {
                Favorite f = new Favorite();
                f.favId = c.getInt(c.getColumnIndexOrThrow("favId"));
                f.name = c.getString(c.getColumnIndexOrThrow("name"));
                f.destinationName = c.getString(c.getColumnIndexOrThrow("destinationName"));
                f.destinationId = c.getString(c.getColumnIndexOrThrow("destinationId"));
                f.latitude = c.getInt(c.getColumnIndexOrThrow("latitude"));
                f.longitude = c.getInt(c.getColumnIndexOrThrow("longitude"));
                f.sortOrderIdx = c.getInt(c.getColumnIndexOrThrow("sortOrderIdx"));
                list.add(f);
            }
            return true;
        } catch (SQLException | IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Inserts a new favorite (favId 0) and sets its id, or stores the favorite under its id,
     * replacing the one stored there (a deleted id is inserted anew).
     */
    public boolean saveFavorite(Favorite fav)
    {
        try {
            SQLiteDatabase db = getWritableDatabase();
            if (fav.sortOrderIdx < 0) {
                // An unset place is resolved in SQL: the stored row's place if favId exists, else
                // one past the highest place, else 0 when the table is empty. Example: a new
                // favorite (favId 0, which no saved row has) with places 0 to 2 stored gets 3;
                // favId 5 stored at place 1 keeps 1.
                fav.sortOrderIdx = (int) DatabaseUtils.longForQuery(db, "SELECT COALESCE((SELECT sortOrderIdx FROM "
                        + TABLE + " WHERE favId = ?), (SELECT MAX(sortOrderIdx) + 1 FROM " + TABLE + "), 0)",
                        new String[] {String.valueOf(fav.favId)});
            }
            ContentValues v = new ContentValues();
            // Leaving favId out lets SQLite assign one. Giving it makes the insert hit that row's
            // key and replace it, which is how an edit is saved.
            if (fav.favId != 0) {
                v.put("favId", fav.favId);
            }
            v.put("name", fav.name);
            v.put("destinationName", fav.destinationName);
            v.put("destinationId", fav.destinationId);
            v.put("latitude", fav.latitude);
            v.put("longitude", fav.longitude);
            v.put("sortOrderIdx", fav.sortOrderIdx);
            // CONFLICT_REPLACE deletes the conflicting row and inserts the new one, so an edited
            // favorite keeps its favId. A result of -1 means the insert failed.
            long id = db.insertWithOnConflict(TABLE, null, v, SQLiteDatabase.CONFLICT_REPLACE);
            if (id == -1) {
                return false;
            }
            fav.favId = (int) id;
            return true;
        } catch (SQLException e) {
            return false;
        }
    }

    /** Removes the favorite with the favorite's id. */
    public boolean deleteFavorite(Favorite fav)
    {
        try {
            // Returns true even when no row matched, for example for a favorite that was never
            // saved.
            getWritableDatabase().delete(TABLE, "favId = ?", new String[] {String.valueOf(fav.favId)});
            return true;
        } catch (SQLException e) {
            return false;
        }
    }
}
