/*
 * Contract for objects that report whether their current contents are valid.
 */
package com.obdaren.mopar.ownersapp.accidentassistant;

public interface Validatable {

    public boolean isValid();
}
