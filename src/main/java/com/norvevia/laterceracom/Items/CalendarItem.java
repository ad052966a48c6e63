/*
 * Plain holder of one club event or contest, filled field by field through setters, with no
 * checks.
 */
package com.norvevia.laterceracom.Items;

/**
 * One event or contest of the club lists. type is "evento" for events; anything else is a contest.
 */
public class CalendarItem {
    private int id;
    /**
     * Dates are kept as the strings they are set with; nothing here parses or compares them.
     */
    private String name, img, description, dateInit, dateEnd, type;

    /**
     * Stays 0 until setId is called.
     */
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getImg() { return img; }
    public void setImg(String img) { this.img = img; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public String getDateInit() { return dateInit; }
    public void setDateInit(String dateInit) { this.dateInit = dateInit; }

    public String getDateEnd() { return dateEnd; }
    public void setDateEnd(String dateEnd) { this.dateEnd = dateEnd; }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
}
