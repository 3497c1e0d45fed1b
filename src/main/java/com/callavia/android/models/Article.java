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
    public String url;
    public String previewImage;
    public String source;
    public List<String> sectionTags = new ArrayList<>();
    public List<String> content = new ArrayList<>();

    public List<String> getSectionTags() {
        return sectionTags;
    }
}
