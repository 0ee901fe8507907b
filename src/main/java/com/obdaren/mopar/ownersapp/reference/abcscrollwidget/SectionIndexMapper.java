package com.obdaren.mopar.ownersapp.reference.abcscrollwidget;

// translates section index to list position

public interface SectionIndexMapper {

    /**
     * Receives section indexes from the index bar, ordered top to bottom.
     */
    int getPositionForIndex(int index);

}
