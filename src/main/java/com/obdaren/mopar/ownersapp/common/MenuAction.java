/*
 * Plain holder for one dropdown row. The constructor sets the label, action and code, and the
 * remaining public fields keep their defaults until a caller assigns them.
 */
package com.obdaren.mopar.ownersapp.common;

/**
 * One row of a DropdownList: its label, the action run when it is chosen and its code
 * (-1 marks a row that can't be selected).
 */
public class MenuAction {

    public String label;
    public ActionListener listener;
    public int code;
    // Shows the required-field label on the row.
    public boolean enabled;
    // Text colour of the label; -1 keeps the default colour.
    public int position = -1;

    public MenuAction(String label, ActionListener listener, int code) {
        this.label = label;
        this.listener = listener;
        this.code = code;
    }

    public interface ActionListener {
        void onSelected();
    }
}
