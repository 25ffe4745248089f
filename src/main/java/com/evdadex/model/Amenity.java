/*
 * Holds a name and a prop string, plus a selected flag that starts false and changes only through
 * setSelected.
 */
package com.evdadex.model;

public class Amenity {
    public String name;
    public String prop;
    private boolean selected = false;

    public Amenity(String name, String prop)
    {
        this.name = name;
        this.prop = prop;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean _selected) {
        selected =  _selected;
    }
}
