package com.callavia.android.db.model;

import java.util.Objects;

/**
 * A saved asset, kept in the local database and in the user's lists on the server. Two bookmarks
 * are the same when they name the same asset.
 */
public class Bookmark {
    public String id;
    public String title;
    public String date;
    public String contentType;
    public String previewUrl;
    public String mediaUrl;
    public boolean synced;

    @Override
    public boolean equals(Object o) {
        return o instanceof Bookmark && Objects.equals(id, ((Bookmark) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
