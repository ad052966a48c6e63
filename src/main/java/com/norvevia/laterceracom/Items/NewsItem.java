package com.norvevia.laterceracom.Items;

/**
 * One row of a news list shown through NewsInitAdapter. type is "portada", "tercera_tv" or
 * "voces"; media is the image, video page or article address the row needs.
 */
public class NewsItem {
    private int id;
    private String title, description, media, type, catSlug, catTitle, related;

    public NewsItem(int id, String title, String description, String media, String type, String catSlug, String catTitle, String related) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.media = media;
        this.type = type;
        this.catSlug = catSlug;
        this.catTitle = catTitle;
        this.related = related;
    }

    public int getId() { return id; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getMedia() { return media; }
    public String getType() { return type; }
    public String getCatSlug() { return catSlug; }
    public String getCatTitle() { return catTitle; }
    public String getRelated() { return related; }
}
