/*
 * A CheckBoxPreference whose title can wrap onto several lines; binding is otherwise unchanged.
 */
package com.caldedex.orgenlampung;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int styleAttr) {
        super(context, attrs, styleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int styleAttr, int styleRes) {
        super(context, attrs, styleAttr, styleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        // The line rule is applied after super binds, so it holds over whatever the default
        // binding set. findViewById returns null for a layout without android.R.id.title, which
        // the check below handles.
        super.onBindViewHolder(holder);
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        if (title != null) {
            title.setSingleLine(false);
        }
    }
}
