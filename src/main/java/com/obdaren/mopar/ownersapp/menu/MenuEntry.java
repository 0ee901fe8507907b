package com.obdaren.mopar.ownersapp.menu;

import com.obdaren.mopar.ownersapp.data.Article;

/**
 * Menu entry holding a title, a count and its Article
 */
public class MenuEntry {
    private int position;
    public String title;
    public int count;
    public Article data;

    public MenuEntry(int position, String title, int count) {
        this.position = position;
        this.title = title;
        this.count = count;
    }

    /**
     * Entries match by the article's title only; position, title and count are ignored. An entry without
     * data or an article title matches no MenuEntry, and objects that are not MenuEntry fall back to
     * identity.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof MenuEntry) {
            MenuEntry entry = (MenuEntry) o;

            return (entry != null && entry.data != null && this.data != null && this.data.title != null) && this.data.title.equals(entry.data.title);
        }

        return super.equals(o);
    }

    public String getTitle() {
        return title;
    }

    public int getCount() {
        return count;
    }
}
