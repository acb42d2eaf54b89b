/*
 * Uses the example's helpers to assert two things: the preference row lets its title wrap, and a
 * layout with no title view still binds.
 */
package com.welnovia.djkopidangdutviralremix;

import static com.welnovia.djkopidangdutviralremix.CustomCheckboxPreferenceExample.LONG_TITLE;
import static com.welnovia.djkopidangdutviralremix.CustomCheckboxPreferenceExample.bind;
import static com.welnovia.djkopidangdutviralremix.CustomCheckboxPreferenceExample.preference;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs in the default graphics mode, which works on x86 and Arm alike: there every paragraph lays
 * out as one line, so the title is given two paragraphs, which a single-line title folds into one.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    @Test
    public void longTitleWrapsInPreferenceLayout() {
        // Gives "Download every track of the playlist" and "before playing it" as two paragraphs;
        // a single-line title would fold the newline and keep one line.
        CustomCheckboxPreference preference = preference(LONG_TITLE.replace(" before", "\nbefore"));
        TextView title = bind(preference, preference.getLayoutResource()).findViewById(android.R.id.title);
        assertFalse(title.isSingleLine());
        assertTrue(title.getLineCount() > 1);
    }

    @Test
    public void bindsLayoutWithoutTitle() {
        CustomCheckboxPreference preference = preference(LONG_TITLE);
        // The widget layout has no widget_frame or title, so this checks that binding copes with a
        // missing title view.
        View checkbox = bind(preference, preference.getWidgetLayoutResource());
        assertNull(checkbox.findViewById(android.R.id.title));
    }
}
