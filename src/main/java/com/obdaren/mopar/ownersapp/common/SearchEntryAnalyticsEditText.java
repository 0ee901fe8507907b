/*
 * Adds one call to the branded edit text: it sends an analytics event labelled User_Searched_Term,
 * with the field's current text under the key searchTerm.
 */
package com.obdaren.mopar.ownersapp.common;

import android.content.Context;
import android.util.AttributeSet;

import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.data.WeightedAttributes;

import java.util.HashMap;

/**
 * Manual search field that can report the term typed into it to analytics.
 */
public class SearchEntryAnalyticsEditText extends BrandedEditText {

    public SearchEntryAnalyticsEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Tracks the current text as the searched term.
     */
    public void trackSearchTerm() {
        WeightedAttributes attributes = new WeightedAttributes();
        attributes.label = "User_Searched_Term";
        HashMap<String, String> hashmap = new HashMap<String, String>();
        // Sends whatever is in the field at call time, so an empty field is reported as an empty
        // term.
        hashmap.put("searchTerm", getText().toString());
        attributes.attributes = hashmap;
        MoparApp.getInstance().trackEvent(attributes);
    }
}
