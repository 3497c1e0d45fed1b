/*
 * Checks that APIService keeps the bookmarks held by DbUtil in step with the fake server's
 * per-user list. Each test adds a user, logs in, runs an APIService call and waits on its Answer.
 * It then compares the server's "videos" list with the local store.
 */
package com.callavia.android.services;

import com.callavia.android.WebserviceTest;
import com.callavia.android.db.model.Bookmark;
import com.callavia.android.utilities.DbUtil;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class BookmarkSyncTest extends WebserviceTest {
    private static final String VIDEO = "5f1c2a4e-1d2b-4c3a-9e10-000000000002";
    private static final String COLLECTION = "5f1c2a4e-1d2b-4c3a-9e10-000000000003";
    private static final String PREMIUM = "5f1c2a4e-1d2b-4c3a-9e10-000000000004";

    /**
     * The title "saved <id>" is what the server's own title must replace in the second test;
     * synced marks a bookmark as already on the server.
     */
    private static Bookmark bookmark(String id, String type, boolean synced) {
        Bookmark bookmark = new Bookmark();
        bookmark.id = id;
        bookmark.title = "saved " + id;
        bookmark.contentType = type;
        bookmark.synced = synced;
        return bookmark;
    }

    @Test
    public void addsAndRemovesOnTheServerList() throws Exception {
        webservice.addUser("saver@example.com", "saver-pass", "Saver");
        login("saver@example.com", "saver-pass");
        Answer added = new Answer();
        Bookmark video = bookmark(VIDEO, "video", false);
        // Stored as unsynced first, so the empty unsynced list below shows that a successful add
        // marks it synced.
        DbUtil.saveBookmark(video, false);
        APIService.addBookmark(video, added);
        added.await();
        assertEquals(Collections.singletonList(VIDEO), webservice.bookmarkList("saver@example.com", "videos"));
        assertTrue(DbUtil.getUnsyncedBookmarks().isEmpty());

        APIService.removeBookmark(video);
        // removeBookmark takes no Answer, so the test polls until the server list is empty instead
        // of awaiting.
        waitFor(() -> webservice.bookmarkList("saver@example.com", "videos").isEmpty());
    }

    @Test
    public void updateMakesTheLocalListMatchTheServer() throws Exception {
        webservice.addUser("merger@example.com", "merger-pass", "Merger");
        login("merger@example.com", "merger-pass");
        Answer seeded = new Answer();
        // COLLECTION is put only on the server, so finding it locally after the update shows that
        // the update pulls in server bookmarks.
        APIService.addBookmark(bookmark(COLLECTION, "collection", false), seeded);
        seeded.await();
        // Unsynced: pushed first. Synced but gone from the server: dropped.
        DbUtil.saveBookmark(bookmark(VIDEO, "video", false), false);
        DbUtil.saveBookmark(bookmark(PREMIUM, "article", true), false);

        Answer updated = new Answer();
        APIService.updateBookmarks(updated);
        updated.await();

        assertEquals(Arrays.asList(VIDEO), webservice.bookmarkList("merger@example.com", "videos"));
        assertTrue(DbUtil.isBookmarked(VIDEO));
        assertTrue(DbUtil.isBookmarked(COLLECTION));
        assertFalse(DbUtil.isBookmarked(PREMIUM));
        assertTrue(DbUtil.getUnsyncedBookmarks().isEmpty());
        // The bookmark at index 1 now carries the server's title instead of the "saved <id>" one
        // it was built with.
        assertEquals("Photos: Spring festival on Main Street", DbUtil.getBookmarks().get(1).title);
    }

    @Test
    public void updateKeepsABookmarkWhoseAddFailed() throws Exception {
        webservice.addUser("offline@example.com", "offline-pass", "Offline");
        login("offline@example.com", "offline-pass");
        Answer seeded = new Answer();
        APIService.addBookmark(bookmark(COLLECTION, "collection", false), seeded);
        seeded.await();
        DbUtil.saveBookmark(bookmark(VIDEO, "video", false), false);
        // Makes the add endpoint fail so the push inside updateBookmarks fails; the finally turns
        // it back on even if the wait throws.
        webservice.setFailing("/tncms/webservice/v1/assetlist/add_asset", true);
        try {
            Answer updated = new Answer();
            APIService.updateBookmarks(updated);
            updated.await();
        } finally {
            webservice.setFailing("/tncms/webservice/v1/assetlist/add_asset", false);
        }
        // After the failed push, VIDEO is still the one unsynced bookmark.
        assertEquals(Collections.singletonList(VIDEO), DbUtil.getUnsyncedBookmarks().stream().map(b -> b.id).collect(Collectors.toList()));
    }
}
