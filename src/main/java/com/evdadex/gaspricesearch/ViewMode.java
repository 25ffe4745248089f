/*
 * Switches the GPS screen between its list and its map by moving the fragment's ViewSwitcher and
 * setting which of the two buttons is selected. Nothing selected means the first apply, with the
 * switcher still on its first child, which is the list.
 */
package com.evdadex.gaspricesearch;

public enum ViewMode {

    LIST {
        @Override
        public void apply(GpsSearchFragment owner) {
            // Acts only when map mode is showing; applying LIST while the list is already showing
            // changes nothing.
            if (owner.listButton.isSelected() || owner.mapButton.isSelected()) {
                if (owner.mapButton.isSelected()) {
                    owner.listButton.setSelected(true);
                    owner.mapButton.setSelected(false);
                    owner.switcher.showPrevious();
                }
            } else {
                owner.listButton.setSelected(true);
                owner.mapButton.setSelected(false);
            }
        }
    },
    MAP {
        @Override
        public void apply(GpsSearchFragment owner) {
            if (owner.listButton.isSelected() || owner.mapButton.isSelected()) {
                if (owner.listButton.isSelected()) {
                    owner.listButton.setSelected(false);
                    owner.mapButton.setSelected(true);
                    owner.switcher.showNext();
                }
            } else {
                owner.listButton.setSelected(false);
                owner.mapButton.setSelected(true);
                // Unlike LIST, the first apply must move off the switcher's default first child to
                // reach the map.
                owner.switcher.showNext();
            }
        }
    };

    public static ViewMode getDefault() {
        return LIST;
    }

    /**
     * Snaps to the state represented by the current view mode.
     * @param owner Fragment tracking the view switcher and button bar.
     */
    public abstract void apply(GpsSearchFragment owner);
}
