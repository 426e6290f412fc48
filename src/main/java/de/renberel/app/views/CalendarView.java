/*
 * Builds a vertical tile of two centred black TextViews, the month above the day, and fills them
 * from a Calendar in setCalendar().
 */
package de.renberel.app.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.renberel.appcenter.R;

import java.util.Calendar;

/**
 * A date tile: the short month name above the day of the month.
 */
public class CalendarView extends LinearLayout {

	/**
	 * Indexed by Calendar.MONTH, which runs from 0 for January to 11, so the entry month1 is shown
	 * for January.
	 */
	private static final int[] MONTH_RES_IDS = {R.string.month1, R.string.month2, R.string.month3,
		R.string.month4, R.string.month5, R.string.month6, R.string.month7, R.string.month8,
		R.string.month9, R.string.month10, R.string.month11, R.string.month12};

	private final TextView mMonth;
	private final TextView mDay;

	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		setBackgroundResource(R.drawable.calendar_bg);
		mMonth = new TextView(context);
		mDay = new TextView(context);
		for (TextView v : new TextView[] {mMonth, mDay}) {
			v.setGravity(Gravity.CENTER);
			v.setTextColor(Color.BLACK);
			addView(v);
		}
		// TextView.setTextSize(float) takes scaled pixels, so the day is 20sp while the month
		// keeps the default size.
		mDay.setTextSize(20);
	}

	public void setCalendar(Calendar calendar) {
		mMonth.setText(MONTH_RES_IDS[calendar.get(Calendar.MONTH)]);
		mDay.setText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
	}
}
