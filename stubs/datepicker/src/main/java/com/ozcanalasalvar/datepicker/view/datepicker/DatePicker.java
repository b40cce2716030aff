/*
 * Stand-in for com.github.ozcanalasalvar:DatePicker 2.0.7 (served only by JitPack, not by the
 * registry here). It keeps the part of the library's API that the app uses — the DatePicker
 * view with setDate, setDateChangeListener and DateChangeListener — and draws it with the
 * platform's spinner date picker.
 */
package com.ozcanalasalvar.datepicker.view.datepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.Calendar;

public class DatePicker extends FrameLayout {

  public interface DateChangeListener {
    /** selectedDate is the picked day at the current time of day, in epoch milliseconds; month is 0-based. */
    void onDateChanged(long selectedDate, int day, int month, int year);
  }

  private final android.widget.DatePicker picker;
  private final Calendar                  calendar = Calendar.getInstance();
  private DateChangeListener              listener;

  public DatePicker(Context context) {
    this(context, null);
  }

  public DatePicker(Context context, AttributeSet attrs) {
    super(context, attrs);
    picker = new android.widget.DatePicker(context);
    picker.setCalendarViewShown(false);
    picker.setSpinnersShown(true);
    addView(picker, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    init();
  }

  private void init() {
    picker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
                (view, year, month, day) -> {
                  calendar.set(year, month, day);
                  if (listener != null) {
                    listener.onDateChanged(calendar.getTimeInMillis(), day, month, year);
                  }
                });
  }

  /** Shows the day of the given epoch milliseconds. */
  public void setDate(long date) {
    calendar.setTimeInMillis(date);
    picker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
  }

  public void setDateChangeListener(DateChangeListener listener) {
    this.listener = listener;
  }
}
