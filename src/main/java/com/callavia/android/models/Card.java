package com.callavia.android.models;

/**
 * Something shown as a card that can be shared: an asset or a web page.
 */
public class Card {
    public String uuid;
    public String title;
    public String url;
    public String type;
}
