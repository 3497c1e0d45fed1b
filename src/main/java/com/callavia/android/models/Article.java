package com.callavia.android.models;

import java.util.ArrayList;
import java.util.List;

/**
 * An editorial asset as the webservice gives it: an article, video or collection.
 */
public class Article {
    public String id;
    public String type;
    public String title;
    public String byline;
    public String startTime;
    public String url;
    public String previewImage;
    public String mediaUrl;
    public String source;
    public List<String> sectionTags = new ArrayList<>();
    /** The body, as HTML paragraphs. */
    public List<String> content = new ArrayList<>();

    public List<String> getSectionTags() {
        return sectionTags;
    }

    public boolean isImageCollection() {
        return "collection".equals(type);
    }

    public String getContentAsString() {
        return String.join("", content);
    }
}
