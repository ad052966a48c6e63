package com.norvevia.laterceracom.Items;

/**
 * One club benefit as the lists show it: BenefitsListView fills every field from the category
 * list, BenefitsMapView only id, title, description (the store address), image and pricetag.
 */
public class BensItem {
    private int id;
    private String title, description, image, pricetag, content, summary, relatedStore;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public String getImage() { return image; }
    public void setImage(String image) { this.image = image; }

    public String getPricetag() { return pricetag; }
    public void setPricetag(String pricetag) { this.pricetag = pricetag; }

    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }

    public String getSummary() { return summary; }
    public void setSummary(String summary) { this.summary = summary; }

    public String getRelatedStore() { return relatedStore; }
    public void setRelatedStore(String relatedStore) { this.relatedStore = relatedStore; }
}
