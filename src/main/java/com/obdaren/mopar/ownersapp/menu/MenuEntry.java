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
     * Entries match by article url only; position, title and count are ignored. An entry without
     * data or a url matches no MenuEntry, and objects that are not MenuEntry fall back to
     * identity.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof MenuEntry) {
            MenuEntry entry = (MenuEntry) o;

            return (entry != null && entry.data != null && this.data != null && this.data.url != null) && this.data.url.equals(entry.data.url);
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
