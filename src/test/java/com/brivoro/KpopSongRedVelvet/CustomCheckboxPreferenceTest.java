/*
 * Checks that a CustomCheckboxPreference lets its title wrap to any number of lines while a stock
 * CheckBoxPreference keeps one line. Both are put on one screen, each row is bound through the
 * support library's adapter, and the title view's line limit is read.
 */
package com.brivoro.KpopSongRedVelvet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    @Test
    public void titleWrapsWhereThePlainCheckboxKeepsOneLine() {
        // The preference theme overlay supplies the style attributes that the support preference
        // row layouts read when they are inflated.
        final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                android.support.v7.preference.R.style.PreferenceThemeOverlay);
        final PreferenceScreen screen = new PreferenceManager(context).createPreferenceScreen(context);
        final CustomCheckboxPreference custom = new CustomCheckboxPreference(context);
        custom.setTitle("A long title that needs a second line to be read whole");
        screen.addPreference(custom);
        final CheckBoxPreference plain = new CheckBoxPreference(context);
        plain.setTitle("Plain");
        screen.addPreference(plain);

        final PreferenceGroupAdapter adapter = new PreferenceGroupAdapter(screen);
        // Posted main-thread work runs before the rows are counted. A count of 2 means position 0
        // is the custom preference and position 1 the plain one, in the order they were added.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, adapter.getItemCount());
        // This list only serves as the parent for inflating rows and is never laid out.
        final RecyclerView parent = new RecyclerView(context);
        parent.setLayoutManager(new LinearLayoutManager(context));
        // Integer.MAX_VALUE is the TextView value for no line limit.
        assertEquals(Integer.MAX_VALUE, titleMaxLines(adapter, parent, 0));
        assertEquals(1, titleMaxLines(adapter, parent, 1));
    }

    /**
     * A fresh holder of the row's own view type is made for each position, so one row's binding
     * cannot carry over into the other's check.
     */
    private static int titleMaxLines(final PreferenceGroupAdapter adapter, final RecyclerView parent, final int position) {
        final PreferenceViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        return ((TextView) holder.findViewById(android.R.id.title)).getMaxLines();
    }
}
