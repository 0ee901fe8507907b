/*
 * Single-method callback interface; an implementer's onDone is called to report that some work has
 * completed.
 */
package com.obdaren.mopar.ownersapp;

public interface DoneCallback {

    public void onDone();

}
