/*
 * A RelativeLayout whose checked state is that of its child CheckBox with id cbox; each call finds
 * the box again.
 */
package com.obtanor.android.mobilebiz.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import com.obtanor.android.mobilebiz.R;

public class CheckableRelativeLayout extends RelativeLayout implements Checkable {
    
    public CheckableRelativeLayout(Context context) {
        super(context);
    }

    public boolean isChecked() {
        CheckBox cbox = (CheckBox) findViewById(R.id.cbox);
        // With no such child, the layout reads as unchecked, and setChecked and toggle do nothing.
        return (cbox != null)? cbox.isChecked() : false;
    }

    public void setChecked(boolean checked) {
        CheckBox cbox = (CheckBox) findViewById(R.id.cbox);
        if (cbox != null) {
            cbox.setChecked(checked);
        }
    }

    public void toggle() {
        CheckBox cbox = (CheckBox) findViewById(R.id.cbox);
        if (cbox != null) {
            cbox.setChecked(!cbox.isChecked());
        }
    }

    public CheckableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckableRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
