/*
 * Follows the publication API chain from a publication to an edition, its first page, that page's
 * data and the edition's PDF, each call taking an id out of the previous answer. It then checks
 * video markers, the live schedule and app versions. Every call hands over an Answer whose await
 * gives the parsed array or object.
 */
package com.callavia.android.services;

import com.callavia.android.WebserviceTest;
import com.callavia.android.models.AlertBanner;
import com.callavia.android.utilities.Configuration;

import org.json.JSONArray;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PublicationsApiTest extends WebserviceTest {
    @Test
    public void walksAnEditionDownToItsPdf() throws Exception {
        Answer publications = new Answer();
        APIService.getListPublications(publications);
        String publication = publications.await().array.getJSONObject(0).getString("id");
        assertEquals("Daily News & Times", publication);

        // '&' and spaces are stripped from the id before it is sent.
        Answer editions = new Answer();
        APIService.getListEditions(publication, editions);
        JSONArray list = editions.await().array;
        assertEquals(2, list.length());
        String edition = list.getJSONObject(0).getString("id");

        Answer pages = new Answer();
        APIService.getPageList(edition, pages);
        // The page list answers an object holding a "pages" array, unlike the two lists above,
        // which answer bare arrays.
        String page = pages.await().json.getJSONArray("pages").getJSONObject(0).getString("id");
        Answer pageData = new Answer();
        APIService.getPageData(page, pageData);
        assertEquals(edition, pageData.await().json.getString("edition_id"));
        Answer pdf = new Answer();
        APIService.getPDFData(edition, pdf);
        assertTrue(pdf.await().json.getString("url").endsWith(".pdf"));
    }

    @Test
    public void storesVideoMarkersAndTheLiveSchedule() throws Exception {
        webservice.addUser("viewer@example.com", "viewer-pass", "Viewer");
        login("viewer@example.com", "viewer-pass");
        Answer marker = new Answer();
        APIService.setVideoMarker("5f1c2a4e-1d2b-4c3a-9e10-000000000002", 95, marker);
        marker.await();
        // marker gives a Long, so the expected value is boxed as a Long; a plain 95 would box to
        // Integer and not be equal.
        assertEquals(Long.valueOf(95), webservice.marker("viewer@example.com", "5f1c2a4e-1d2b-4c3a-9e10-000000000002"));

        AlertBanner banner = Configuration.getAlertBanner();
        Answer schedule = new Answer();
        APIService.loadLiveVideoSchedule(schedule);
        // The schedule Answer is never awaited; the test polls the AlertBanner it fetched before
        // the call until the schedule fills it with two entries.
        waitFor(() -> banner.scheduleList.size() == 2);
        assertTrue(banner.scheduleList.get(0).title.length() > 0);
    }

    @Test
    public void readsTheAppProfileVersions() throws Exception {
        Answer versions = new Answer();
        APIService.getAppManVersions(versions);
        assertEquals(12, versions.await().json.getJSONArray("versions").getJSONObject(0).getInt("version"));
    }
}
