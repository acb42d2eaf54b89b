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
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomCheckboxPreferenceTest {

    @Test
    public void longTitleWrapsInPreferenceLayout() {
        CustomCheckboxPreference preference = preference(LONG_TITLE);
        TextView title = bind(preference, preference.getLayoutResource()).findViewById(android.R.id.title);
        assertFalse(title.isSingleLine());
        assertTrue(title.getLineCount() > 1);
    }

    @Test
    public void bindsLayoutWithoutTitle() {
        CustomCheckboxPreference preference = preference(LONG_TITLE);
        View checkbox = bind(preference, preference.getWidgetLayoutResource());
        assertNull(checkbox.findViewById(android.R.id.title));
    }
}
