/*
 * Outcome of a recall fetch: a status code plus a recall list, which stays null when built from
 * status alone.
 */
package com.obdaren.mopar.ownersapp.api;

import java.util.ArrayList;

public class RecallResult {
    public ArrayList<RecallInfo> recalls;
    public int status;

    public RecallResult (ArrayList<RecallInfo> recalls, int status) {
        this.recalls = recalls;
        this.status = status;
    }

    public RecallResult (int status) {
        this.status = status;
    }
}
