/*
 * Flattens several sections into one run of list positions. A position is walked through the
 * sections in order, taking off each section's item count until it falls inside one. getView
 * inflates that section's layout, tags the row with its Section and lets the section's binder fill
 * it. addSection notifies the list so it asks for the count again.
 */
package com.adapters.sections;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter over the items of its sections, one after another; each section inflates its
 * own row layout and binds its items to it. Section titles are not shown as rows, so a
 * position is always an item.
 */
public class SectionAdapter extends BaseAdapter {

    /**
     * Fills one row view, already inflated from the section's layout, with one item taken from
     * that section's list.
     */
    public interface ItemBinder {
        void bind(View view, Object item);
    }

    public static class Section {
        private int layout;
        /**
         * Starts as an empty list, so a section with no items takes up no positions until setItems
         * is called.
         */
        private List<?> items = new ArrayList<Object>();
        private ItemBinder binder;
        private boolean enabled = true;

        public Section(String title) { }

        public void setLayout(int layout) { this.layout = layout; }
        public void setItems(List<?> items) { this.items = items; }
        public void setBinder(ItemBinder binder) { this.binder = binder; }
        public void setEnabled(boolean enabled) { this.enabled = enabled; }
    }

    private final Activity activity;
    private final List<Section> sections = new ArrayList<Section>();

    public SectionAdapter(Activity activity) {
        this.activity = activity;
    }

    public void addSection(Section section) {
        sections.add(section);
        notifyDataSetChanged();
    }

    /**
     * Works the same way as getItem but returns the section. For sections of sizes 2 and 3,
     * position 3 passes the first (3 - 2 = 1) and lands in the second. Past the last item it
     * returns null.
     */
    private Section sectionAt(int position) {
        for (Section section : sections) {
            if (position < section.items.size()) return section;
            position -= section.items.size();
        }
        return null;
    }

    @Override
    public int getCount() {
        int count = 0;
        // The total is the sum of every section's size, and it is recomputed on each call.
        for (Section section : sections) count += section.items.size();
        return count;
    }

    @Override
    public Object getItem(int position) {
        for (Section section : sections) {
            if (position < section.items.size()) return section.items.get(position);
            position -= section.items.size();
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the flat position, so it changes when a section's items change.
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        return sectionAt(position).enabled;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Section section = sectionAt(position);
        // A recycled row is reused only when its tag is this same Section, since a row from
        // another section was inflated from a different layout.
        View view = convertView != null && convertView.getTag() == section ? convertView
                : activity.getLayoutInflater().inflate(section.layout, parent, false);
        // The tag is set on fresh rows too, so the reuse check above works the next time this view
        // is recycled.
        view.setTag(section);
        if (section.binder != null) section.binder.bind(view, getItem(position));
        return view;
    }
}
