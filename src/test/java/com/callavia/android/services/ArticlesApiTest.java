/*
 * Checks the content endpoints: one article by id, search, an author's assets, related content and
 * the For You feed. tagsOf turns each returned row's section_tags array into its JSON text, so
 * tests compare tag lists as strings such as ["sports"]. Empty or unmatched filters are tested
 * along with the normal paths, because these change which rows come back.
 */
package com.callavia.android.services;

import com.callavia.android.WebserviceTest;
import com.callavia.android.models.Article;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ArticlesApiTest extends WebserviceTest {
    private static final String COUNCIL = "5f1c2a4e-1d2b-4c3a-9e10-000000000001";

    private static List<String> tagsOf(JSONArray rows) throws Exception {
        List<String> tags = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++)
            tags.add(rows.getJSONObject(i).getJSONArray("section_tags").toString());
        return tags;
    }

    @Test
    public void readsSearchesAndListsAnAuthor() throws Exception {
        Answer article = new Answer();
        APIService.getArticle(COUNCIL, article);
        assertTrue(article.await().json.getString("title").startsWith("City council"));

        RequestParams params = new RequestParams();
        params.put("q", "festival");
        Answer found = new Answer();
        APIService.search(params, found);
        JSONArray rows = found.await().json.getJSONArray("rows");
        // nsa=eedition leaves the e-edition's own page out of the search.
        assertEquals(1, rows.length());
        assertEquals("collection", rows.getJSONObject(0).getString("type"));

        Answer byAuthor = new Answer();
        APIService.getAssetsForAuthor("jporter@dailynews.example", byAuthor);
        assertEquals(2, byAuthor.await().json.getJSONArray("rows").length());

        Answer missing = new Answer();
        APIService.getArticle("no-such-id", missing);
        // An unknown id answers 404 rather than an empty article.
        assertEquals(404, missing.await().status);
    }

    @Test
    public void relatedContentAsksForTheTagsWithoutSpaces() throws Exception {
        Article article = new Article();
        article.sectionTags = Arrays.asList("sports", "local news");
        Answer related = new Answer();
        // Tags containing spaces are dropped, so only sports is asked for and only sports-tagged
        // rows come back.
        APIService.getRelatedContent(article, related);
        assertEquals(Arrays.asList("[\"sports\"]"), tagsOf(related.await().json.getJSONArray("rows")));

        article.sectionTags = Arrays.asList("local news");
        Answer unfiltered = new Answer();
        APIService.getRelatedContent(article, unfiltered);
        // Once every tag is dropped, no filter applies and all five rows come back.
        assertEquals(5, unfiltered.await().json.getJSONArray("rows").length());
    }

    @Test
    public void recommendedAsksForTheSavedSections() throws Exception {
        // commit writes synchronously, unlike apply, so the request is certain to see the saved
        // sections.
        prefs().edit().putString("for_you_sections", "sports,business").commit();
        Answer recommended = new Answer();
        APIService.getForYouItem("Recommended", 0, 10, recommended);
        // Recommended asks for the saved sections, and rows tagged with any one of them come back.
        assertEquals(Arrays.asList("[\"sports\"]", "[\"premium\",\"business\"]"),
                tagsOf(recommended.await().json.getJSONArray("rows")));

        Answer section = new Answer();
        // A name other than Recommended is asked for by itself; photos returns a single row.
        APIService.getForYouItem("photos", 0, 10, section);
        assertEquals(1, section.await().json.getJSONArray("rows").length());
    }
}
