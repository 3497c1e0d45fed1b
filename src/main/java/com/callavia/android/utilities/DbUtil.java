/*
 * Stores bookmarks and reading history in a SQLite database opened lazily on the application
 * context. Each bookmark row carries a synced flag. Saving writes locally first and, when asked,
 * hands the bookmark to APIService. getUnsyncedBookmarks and setBookmarkSynced let a caller find
 * rows not yet on the server and mark them once they are. toggleBookmark builds a bookmark from an
 * article and chooses save or delete by whether its id is already stored. History keeps one row
 * per article id with the latest read time.
 */
package com.callavia.android.utilities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.callavia.android.db.model.Bookmark;
import com.callavia.android.models.Article;
import com.callavia.android.services.APIService;

import java.util.ArrayList;
import java.util.List;

/**
 * The local database: bookmarks, each with whether the server has it yet, and the articles read.
 */
public class DbUtil {
    private static final String BOOKMARKS = "bookmarks";
    /**
     * db() rebuilds this whenever the application instance changes, so it is not kept on an older
     * context.
     */
    private static Helper helper;

    private static class Helper extends SQLiteOpenHelper {
        final Context context;

        Helper(Context context) {
            super(context, "callavia.db", null, 1);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // id is the primary key, so there is one row per asset. synced defaults to 0, so a row
            // inserted without it counts as not on the server.
            db.execSQL("CREATE TABLE bookmarks (id TEXT PRIMARY KEY, title TEXT, date TEXT, content_type TEXT, "
                    + "preview_url TEXT, media_url TEXT, synced INTEGER NOT NULL DEFAULT 0)");
            // read_at holds epoch milliseconds, as saveArticleHistory writes them.
            db.execSQL("CREATE TABLE history (id TEXT PRIMARY KEY, title TEXT, url TEXT, content_type TEXT, read_at INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /** The database of the running application. */
    private static synchronized SQLiteDatabase db() {
        // Compared by reference against the current application. The method is synchronized so
        // that concurrent first calls build one helper.
        if (helper == null || helper.context != AppController.getInstance())
            helper = new Helper(AppController.getInstance());
        // getWritableDatabase opens the file on first use, running onCreate if the tables are new;
        // later calls reuse the open database.
        return helper.getWritableDatabase();
    }

    private static ContentValues values(Bookmark bookmark) {
        ContentValues values = new ContentValues();
        values.put("id", bookmark.id);
        values.put("title", bookmark.title);
        values.put("date", bookmark.date);
        values.put("content_type", bookmark.contentType);
        values.put("preview_url", bookmark.previewUrl);
        values.put("media_url", bookmark.mediaUrl);
        // Stored as 1 or 0; query reads only 1 as true.
        values.put("synced", bookmark.synced ? 1 : 0);
        return values;
    }

    private static List<Bookmark> query(String selection, String[] args) {
        List<Bookmark> bookmarks = new ArrayList<>();
        // Ordered by rowid, which follows insertion, and a replace re-inserts the row. The cursor
        // is closed by try-with-resources even if a column lookup throws.
        try (Cursor cursor = db().query(BOOKMARKS, null, selection, args, null, null, "rowid")) {
            while (cursor.moveToNext()) {
                Bookmark bookmark = new Bookmark();
                bookmark.id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
                bookmark.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                bookmark.date = cursor.getString(cursor.getColumnIndexOrThrow("date"));
                bookmark.contentType = cursor.getString(cursor.getColumnIndexOrThrow("content_type"));
                bookmark.previewUrl = cursor.getString(cursor.getColumnIndexOrThrow("preview_url"));
                bookmark.mediaUrl = cursor.getString(cursor.getColumnIndexOrThrow("media_url"));
                bookmark.synced = cursor.getInt(cursor.getColumnIndexOrThrow("synced")) == 1;
                bookmarks.add(bookmark);
            }
        }
        return bookmarks;
    }

    public static List<Bookmark> getBookmarks() {
        return query(null, null);
    }

    public static List<Bookmark> getUnsyncedBookmarks() {
        return query("synced = 0", null);
    }

    public static boolean isBookmarked(String id) {
        // Any row with the id counts, whatever its synced flag.
        return !query("id = ?", new String[]{id}).isEmpty();
    }

    /**
     * With sync, the bookmark is also added to the server's list (when logged in).
     */
    public static void saveBookmark(Bookmark bookmark, boolean sync) {
        // REPLACE overwrites a row with the same id, so saving twice keeps one row with the newer
        // fields, including synced.
        db().insertWithOnConflict(BOOKMARKS, null, values(bookmark), SQLiteDatabase.CONFLICT_REPLACE);
        if (sync)
            APIService.addBookmark(bookmark, null);
    }

    public static void updateBookmark(Bookmark bookmark) {
        db().update(BOOKMARKS, values(bookmark), "id = ?", new String[]{bookmark.id});
    }

    public static void setBookmarkSynced(Bookmark bookmark) {
        // The object in memory is marked too, so a caller's list agrees with the table without a
        // reload; only the synced column changes.
        bookmark.synced = true;
        ContentValues values = new ContentValues();
        values.put("synced", 1);
        db().update(BOOKMARKS, values, "id = ?", new String[]{bookmark.id});
    }

    /**
     * Saves the article's bookmark, or deletes it when there is one; either way on the server too
     * when logged in.
     */
    public static void toggleBookmark(Article article) {
        Bookmark bookmark = new Bookmark();
        bookmark.id = article.id;
        bookmark.title = article.title;
        bookmark.date = article.startTime;
        bookmark.contentType = article.type;
        bookmark.previewUrl = article.previewImage;
        bookmark.mediaUrl = article.mediaUrl;
        // The freshly built bookmark has synced false, and the local delete matches on its id
        // alone.
        if (isBookmarked(article.id))
            deleteBookmark(bookmark, true);
        else
            saveBookmark(bookmark, true);
    }

    /** Records that the article was read, most recently now. */
    public static void saveArticleHistory(Article article) {
        ContentValues values = new ContentValues();
        values.put("id", article.id);
        values.put("title", article.title);
        values.put("url", article.url);
        values.put("content_type", article.type);
        values.put("read_at", System.currentTimeMillis());
        // Reading an article again replaces its row, so each article keeps one entry carrying the
        // newest read_at.
        db().insertWithOnConflict("history", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * With sync, the bookmark is also removed from the server's list (when logged in).
     */
    public static void deleteBookmark(Bookmark bookmark, boolean sync) {
        // Deletes by id only; an id that is not stored deletes nothing, yet with sync the server
        // is still asked.
        db().delete(BOOKMARKS, "id = ?", new String[]{bookmark.id});
        if (sync)
            APIService.removeBookmark(bookmark);
    }
}
