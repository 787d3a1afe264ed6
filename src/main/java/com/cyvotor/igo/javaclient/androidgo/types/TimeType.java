/*
 * Stores a time of day in a single int as milliseconds since midnight, and derives hours, minutes,
 * seconds and milliseconds from it by division and remainder.
 */
package com.cyvotor.igo.javaclient.androidgo.types;

public class TimeType
{
	private static final int MILLISECONDS_IN_AN_HOUR = 3600000;
	private static final int MILLISECONDS_IN_A_MINUTE = 60000;
	private static final int MILLISECONDS_IN_A_DAY = 86400000;

	/**
	 * setTime(int) keeps this in [0, 86400000); the field-wise setter relies only on its asserts
	 * for that range.
	 */
	private int mMilliseconds;

	public TimeType(final int iHour, final int iMinute, final int iSec)
	{
		setTime(iHour, iMinute, iSec);
	}

	public TimeType(final int iHour, final int iMinute, final int iSec, final int iMillisec)
	{
		setTime(iHour, iMinute, iSec, iMillisec);
	}

	public TimeType(final int iMillisec)
	{
		setTime(iMillisec);
	}

	public void setTime(final int iHours, final int iMinutes, final int iSeconds)
	{
		setTime(iHours, iMinutes, iSeconds, 0);
	}

	public void setTime(final int iHours, final int iMinutes, final int iSeconds, final int iMillisec)
	{
		assert (iHours >= 0 && iHours < 24);
		assert (iMinutes >= 0 && iMinutes < 60);
		assert (iSeconds >= 0 && iSeconds < 60);
		assert (iMillisec >= 0 && iMillisec < 1000);

		// For example, 13:05:07.250 gives ((13*60+5)*60+7)*1000+250 = 47107250.
		mMilliseconds = ((iHours * 60 + iMinutes) * 60 + iSeconds) * 1000 + iMillisec;
	}

	public void setTime(final TimeType iTime)
	{
		mMilliseconds = iTime.mMilliseconds;
	}

	public void setTime(final int iMillisec)
	{
		// Wraps any count onto one day: 90000000 (25 h) becomes 3600000, which is 01:00. Java's %
		// keeps the sign of the dividend, so -1 stays -1 and is then lifted to 86399999, which is
		// 23:59:59.999.
		int val = iMillisec % MILLISECONDS_IN_A_DAY;

		if (val < 0)
			val += MILLISECONDS_IN_A_DAY;

		mMilliseconds = val;
	}

	public int getHour()
	{
		// No remainder is needed here because the stored value is always under one day.
		return mMilliseconds / MILLISECONDS_IN_AN_HOUR;
	}

	public int getMin()
	{
		return (mMilliseconds / MILLISECONDS_IN_A_MINUTE) % 60;
	}

	public int getSec()
	{
		return (mMilliseconds / 1000) % 60;
	}

	public int getMillisec()
	{
		return mMilliseconds % 1000;
	}

	public int getMillisecFromMidnight()
	{
		return mMilliseconds;
	}

	@Override
	public String toString()
	{
		return String.format("Time: %2d:%2d:%2d.%3d", getHour(), getMin(), getSec(), getMillisec());
	}

}
