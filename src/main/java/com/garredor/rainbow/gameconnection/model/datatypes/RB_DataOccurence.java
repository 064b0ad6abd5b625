/*
 * Reads one scheduled occurrence from raw data: its start in Unix seconds, its duration in minutes
 * and an optional location, linked to an RB_Element. The start and end timestamps are derived from
 * those two keys. The time checks (over, in progress, started, time left) compare them with the
 * current clock. As an RB_DataLocationLinkedObject it lends its location the element's title and a
 * formatted start date. Display strings come from resources through Constantes.context, and date
 * formatting uses one static SimpleDateFormat shared by every instance.
 */
package com.garredor.rainbow.gameconnection.model.datatypes;

import android.annotation.SuppressLint;

import com.garredor.rainbow.gameconnection.Constantes;
import com.garredor.rainbow.gameconnection.R;
import com.garredor.rainbow.gameconnection.Tools;
import com.garredor.rainbow.gameconnection.model.ElementBased.RB_Element;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * RB_DataOccurence describes the data stocked for one of the schedule's activity's occurrences.
 * 
 */
public class RB_DataOccurence extends RB_Data implements Comparable<RB_DataOccurence>, RB_DataLocationLinkedObject {
	private static final long serialVersionUID = 1L;
	private final String OCCURENCE_START_DATE_KEY = "startDateUnix";
	private final String OCCURENCE_DURATION_KEY = "duration";
	private final String OCCURENCE_LOCATION_KEY = "location";

	private RB_Element				m_linkedElement;
	/**
	 * Built at first use with the default locale of that moment. Later calls only swap its
	 * pattern, so that locale is kept for every instance.
	 */
	private static SimpleDateFormat	s_dateFormatter = null;

	public RB_DataOccurence(Object rawData, RB_Element linkedElement) {
		super(rawData);
		m_linkedElement = linkedElement;
	}

	private SimpleDateFormat getDateFormatter(String ouputDateFormat) {
		if(s_dateFormatter == null){
			s_dateFormatter = new SimpleDateFormat(ouputDateFormat, Locale.getDefault());
		}
		s_dateFormatter.applyPattern(ouputDateFormat);
		return s_dateFormatter;
	}

	public RB_Element getLinkedElement() {
		return m_linkedElement;
	}

	@SuppressLint("SimpleDateFormat")
	public String getStartDateString(String outputDateFormat) {
		Timestamp timeStampDate = getStartDateTimestamp();
		return getDateFormatter(outputDateFormat).format(timeStampDate);
	}

	public boolean isOver() {
		return getEndTimestamp().before(new Timestamp(new Date().getTime()));
	}

	public boolean isInProgress() {
		Timestamp now = new Timestamp(new Date().getTime());
		// Both comparisons are strict, so at the exact start or end instant the occurrence is not
		// in progress.
		return getStartDateTimestamp().before(now) && getEndTimestamp().after(now);
	}

	public String getDuration() {
		return Tools.durationTextRepresentation(getDurationInMinutes() * 60, true);
	}

	public int getDurationInMinutes() {
		return getIntForKey(OCCURENCE_DURATION_KEY);
	}

	public java.sql.Timestamp getStartDateTimestamp() {
		// The start key holds seconds. The cast to long comes before multiplying by 1000, so 1 700
		// 000 000 s becomes 1 700 000 000 000 ms instead of overflowing int.
		long milli = (long)(getIntForKey(OCCURENCE_START_DATE_KEY)) * 1000;
		return new Timestamp(milli);
	}

	public java.sql.Timestamp getEndTimestamp() {
		Timestamp begin = getStartDateTimestamp();
		long durationMin = getDurationInMinutes();
		// durationMin is a long, so the product is computed in long arithmetic; 90 minutes adds 5
		// 400 000 ms to the start.
		return new Timestamp(begin.getTime() + 60 * durationMin * 1000);
	}

	public boolean hasLocation() {
		return (getObjectForKey(OCCURENCE_LOCATION_KEY) != null);
	}

	/**
	 * Returns null when there is no location key. Each call builds a new location that links back
	 * to this occurrence, so the map can show it as in progress.
	 */
	public RB_DataLocation getLocation() {
		RB_DataLocation loc = null;
		Object locData =  getObjectForKey(OCCURENCE_LOCATION_KEY);
		if(locData != null) {
			loc = new RB_DataLocation(locData, this);
		}
		return loc;
	}
	public boolean isWholeDay() {
		//si la durée est un multiple de 24h
		boolean isWholeDay = false;
		// A whole day needs a duration that is a multiple of 1440 minutes and a start at local
		// midnight. For example, 2880 minutes from 00:00 is true, while 1440 minutes from 08:00 is
		// false. A duration of 0 also passes this modulo test.
		int remainderDay = getDurationInMinutes()  % (24 * 60);
		if(remainderDay == 0) {
			//on enlève H et M :
			Calendar calInstance = Calendar.getInstance();
			calInstance.setTime(getStartDateTimestamp());
			int h = calInstance.get(Calendar.HOUR_OF_DAY);
			int m = calInstance.get(Calendar.MINUTE);
			if(h == 0 && m == 0) {
				isWholeDay = true;
			}
			else
				isWholeDay = false;
		}
		return isWholeDay;
	}

	@Override
	public int compareTo(RB_DataOccurence another) {
		// Orders by start time only; occurrences with the same start compare as 0.
		return getStartDateTimestamp().compareTo(another.getStartDateTimestamp());
	}

	/**
	 * Seconds until the end, found by subtracting whole-second values; the result becomes negative
	 * once the occurrence is over.
	 */
	public long getTimeLeft() {
		long now = new Date().getTime()/1000;
		long end = getEndTimestamp().getTime() / 1000;
		return end - now;
	}

	public boolean hasStarted() {
		return (getStartDateTimestamp().before(new Timestamp(new Date().getTime())));
	}

	@Override
	public String getTitle() {
		return getLinkedElement().getTitle();
	}
	
	@Override
	public String getSubtitle() {
		// Whole-day occurrences use the day-only date format, all others the full date format.
		int formatId = R.string.element_relation_occ_date_format;
		if(isWholeDay())
			formatId = R.string.element_relation_occ_day_date_format;
		return getStartDateString(Constantes.context.getString(formatId));
	}

	public boolean hasMoreDataToDisplay() {
		return false;
	}

	public RB_Data getData() {
		return getLinkedElement();
	}

	public String getTimeLeftDescription() {
		String desc;
		if(isWholeDay()) {
			int daysLeft = getTimeLeftInDays();
			// The day count is rounded up. Under 24 hours left gives 1 ("today"), and 30 hours
			// left gives 1.25, rounded to 2 ("tomorrow").
			switch (daysLeft) {
				case 1:
					desc = Constantes.context.getString(R.string.schedule_timeleft_value_today);
					break;
				case 2:
					desc = Constantes.context.getString(R.string.schedule_timeleft_value_tomorrow);
					break;
				default:
					// This branch also handles 0 or negative counts once the end has passed. The
					// "s" suffix is added only above 1, otherwise a space is passed.
					desc = Constantes.context.getString(R.string.time_tostring_day, daysLeft, daysLeft > 1 ? "s":" ");
			}
		}
		else
			desc = Tools.durationTextRepresentation((int) getTimeLeft(), true);
		return desc;
	}

	private int getTimeLeftInDays() {
		long timeLeftInSeconds = getTimeLeft();
		double timeLeftInDays = timeLeftInSeconds / 86400d;
		return (int)Math.ceil(timeLeftInDays);
	}

	public String getTitleForTimeLeft() {
		String title = "";
		// The "ends" title pairs with the today and tomorrow wording above; every other case uses
		// the duration-left title.
		if(isWholeDay() && (getTimeLeftInDays() == 1 || getTimeLeftInDays() == 2))
			title = Constantes.context.getString(R.string.schedule_timeleft_title_ends);
		else
			title =  Constantes.context.getString(R.string.duration_left);
		return title;
	}
}
