/*
 * A LinearLayout that a list can check: the state is kept in a field, and checking paints the
 * bg_default color as background while unchecking removes the background.
 */
package com.obtanor.android.mobilebiz.widgets;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

import com.obtanor.android.mobilebiz.R;

public class ActivatedLinearLayout extends LinearLayout implements Checkable {

    private boolean checked;
    
    public ActivatedLinearLayout(Context context) {
        super(context);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        // A new ColorDrawable is made on each check.
        setBackgroundDrawable(checked ? new ColorDrawable(getContext().getResources().getColor(R.color.bg_default)) : null);

    }

    public void toggle() {
        setChecked(!checked);
    }

    public ActivatedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
