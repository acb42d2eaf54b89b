/*
 * Checkbox preference whose title can wrap onto several lines instead of being cut to one.
 */
package com.welnovia.djkopidangdutviralremix;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

  public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(
        context, attrs, defStyleAttr, defStyleRes);
  }



  public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {

    super(context, attrs, defStyleAttr);
  }



  public CustomCheckboxPreference(Context context, AttributeSet attrs) {

    super(context, attrs);
  }



  public CustomCheckboxPreference(Context context) {

    super(context);
  }



  @Override
  public final void onBindViewHolder(PreferenceViewHolder
      holder) {

    super.onBindViewHolder(holder);

    // Looks up the title by its framework id after the base class has bound the row; the null
    // check covers layouts that have no such view.
    TextView titleView = (TextView) holder.findViewById(android.R.id.title);
    if (titleView != null) {
      titleView.setSingleLine(false);
    }
  }



}
