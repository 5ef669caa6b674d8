/*
 * Extends CheckBoxPreference so that its title can wrap onto more than one line; the constructors
 * only forward to the superclass.
 */
package com.brivoro.KpopSongRedVelvet;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/** <br>Установить SingleLine в false для title, с целью переноса текста
 * на вторую строку при необходимости.
 */
public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Runs after super binds the row, so its single-line setting replaces whatever the layout set.
     * Rows are reused, so it is reapplied on every bind. It is final, so subclasses cannot skip
     * it.
     */
    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder)
    {
        super.onBindViewHolder(holder);
        final TextView view = (TextView)holder.findViewById(android.R.id.title);
        // A layout without a view at android.R.id.title is left as it is.
        if (view != null)
        {
            view.setSingleLine(false);
        }
    }
}
