/*
 * Edit-mode and removal-marking callbacks for an editable section.
 */
package com.obdaren.mopar.ownersapp.accidentassistant;

public interface Editable2 {

	void setEditing(boolean editing);

	void markRemoved();

	void unmarkRemoved();
}
