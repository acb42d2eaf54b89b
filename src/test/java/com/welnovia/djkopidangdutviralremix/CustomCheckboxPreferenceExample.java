/*
 * Builds a CustomCheckboxPreference, binds it to its own row layout in a 320 px wide row, and
 * prints how many lines its long title takes there. It runs under Robolectric with native graphics
 * and makes no assertion. The static helpers preference and bind are shared with
 * CustomCheckboxPreferenceTest through static imports.
 */
package com.welnovia.djkopidangdutviralremix;

import android.support.v7.preference.PreferenceViewHolder;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The example: run with mvn -q test -Dtest=CustomCheckboxPreferenceExample */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomCheckboxPreferenceExample {

    /**
     * Shared with the test class, which splits this title in two at " before".
     */
    static final String LONG_TITLE = "Download every track of the playlist before playing it";

    /** A preference themed by the support library's own PreferenceThemeOverlay. */
    static CustomCheckboxPreference preference(String title) {
        // Wrapping the application in the overlay theme makes attributes in the preference's
        // layouts resolve against PreferenceThemeOverlay.
        CustomCheckboxPreference preference = new CustomCheckboxPreference(new ContextThemeWrapper(
                RuntimeEnvironment.getApplication(), android.support.v7.preference.R.style.PreferenceThemeOverlay));
        preference.setTitle(title);
        return preference;
    }

    /** Inflates layout, binds the preference to it and lays it out 320 px wide. */
    static View bind(CustomCheckboxPreference preference, int layout) {
        LayoutInflater inflater = LayoutInflater.from(preference.getContext());
        View view = inflater.inflate(layout, null);
        ViewGroup widgetFrame = view.findViewById(android.R.id.widget_frame);
        // Only row layouts hold a widget_frame; when the widget layout itself is bound there is
        // none, so nothing is nested.
        if (widgetFrame != null) {
            inflater.inflate(preference.getWidgetLayoutResource(), widgetFrame);
        }
        // Fills the inflated views, such as the title, from the preference.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        // Width is fixed at exactly 320 px and height is unbounded, so the row grows with the
        // title; layout must follow measure before getLineCount reflects the text.
        view.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        return view;
    }

    @Test
    public void showLongTitle() {
        CustomCheckboxPreference preference = preference(LONG_TITLE);
        TextView title = bind(preference, preference.getLayoutResource()).findViewById(android.R.id.title);
        System.out.println("\"" + title.getText() + "\" in a 320 px wide row: "
                + title.getLineCount() + " lines");
    }
}
