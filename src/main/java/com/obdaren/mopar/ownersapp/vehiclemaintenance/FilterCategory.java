/*
 * Stores maintenance filter categories as id and name pairs in one static registry keyed by id.
 * Code can register a category, look it up by id, list every entry, or clear the registry for all
 * callers at once.
 */
package com.obdaren.mopar.ownersapp.vehiclemaintenance;

import android.util.SparseArray;

import java.io.Serializable;

public class FilterCategory implements Serializable {
    private static SparseArray<FilterCategory> registry = new SparseArray<>();

    private int id;
    private String name;

    public FilterCategory(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() { return id; }
    public String getName() { return name; }

    public static FilterCategory findById(int id) { return registry.get(id); }
    /**
     * A category whose id is already registered replaces the earlier entry.
     */
    public static void register(FilterCategory item) { registry.put(item.getId(), item); }
    public static void clearRegistry() { registry.clear(); }
    /**
     * The array follows SparseArray key order, which is ascending id.
     */
    public static FilterCategory[] getAll() {
        FilterCategory[] all = new FilterCategory[registry.size()];
        for (int i = 0; i < all.length; i++)
            all[i] = registry.valueAt(i);
        return all;
    }
}
