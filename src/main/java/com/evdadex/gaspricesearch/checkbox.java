/*
 * A CheckBox that swaps its background between the selected and deselected drawables on every
 * setChecked call, before the checked state itself changes.
 */
package com.evdadex.gaspricesearch;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class checkbox extends CheckBox {
    public checkbox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setChecked(boolean checked) {
        if(checked) {
            setBackgroundResource(com.evdadex.R.drawable.checkselect);
        }
        else {
            setBackgroundResource(com.evdadex.R.drawable.checkdeselect);
        }
        super.setChecked(checked);
    }
}
