/*
 * Holds a date as a year, a zero-based month (the Calendar convention the asserts require) and a
 * day, and converts it to and from a packed int. Date arithmetic and day of week go through a
 * GregorianCalendar that is created on first use and reloaded from the fields before each use, so
 * the three fields stay the only source of truth.
 */
package com.cyvotor.igo.javaclient.androidgo.types;

import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class DateType
{
	private int mYear;
	private byte mMonth;
	private byte mDay;

	private Calendar mCalendar = null;

	public static DateType createFromCurrentDate()
	{
		Calendar calendar = new GregorianCalendar();
		// Calendar.MONTH is already zero-based, which matches the range setDate accepts.
		return new DateType(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
	}

	public static DateType createFromIgoInt(final int iValue)
	{
		int year, month, day;

		// the packed layout depends on the native byte order
		if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN)
		{
			// Both branches read the same layout in memory: a day byte, a month byte, then the
			// year as a native 16-bit value. On little-endian this puts the year in the top 16
			// bits, the month in bits 8–15 and the day in the low byte.
			year = iValue >>> 16;
			month = (iValue >>> 8) & 0xFF;
			day = iValue & 0xFF;
		}
		else
		{
			year = iValue & 0xFFFF;
			month = (iValue >>> 16) & 0xFF;
			day = (iValue >>> 24) & 0xFF;
		}

		return new DateType(year, month, day);
	}

	public DateType(final int iYear, final int iMonth, final int iDay)
	{
		setDate(iYear, iMonth, iDay);
	}

	public DateType(final DateType iDate)
	{
		setDate(iDate);
	}

	public void add(final int iYears, final int iMonths, final int iDays)
	{
		// Calendar carries overflow into the next field, so adding one day to day 31 of month 0
		// gives day 1 of month 1. The results are copied back into the fields.
		Calendar calendar = getCalendar();
		calendar.add(Calendar.YEAR, iYears);
		calendar.add(Calendar.MONTH, iMonths);
		calendar.add(Calendar.DATE, iDays);

		mYear = calendar.get(Calendar.YEAR);
		mMonth = (byte) calendar.get(Calendar.MONTH);
		mDay = (byte) calendar.get(Calendar.DATE);
	}

	public void setDate(final int iYear, final int iMonth, final int iDay)
	{
		// These checks run only when assertions are enabled; otherwise out-of-range values are
		// stored as given.
		assert (iMonth >= 0 && iMonth < 12);
		assert (iDay >= 1 && iDay <= 31);

		mYear = iYear;
		mMonth = (byte) iMonth;
		mDay = (byte) iDay;
	}

	public void setDate(final DateType iDate)
	{
		mYear = iDate.mYear;
		mMonth = iDate.mMonth;
		mDay = iDate.mDay;
	}

	public int getYear()
	{
		return mYear;
	}

	public int getMonth()
	{
		return mMonth;
	}

	public int getDay()
	{
		return mDay;
	}

	public int getDayOfWeek()
	{
		return getCalendar().get(Calendar.DAY_OF_WEEK);
	}

	public int toIgoInt()
	{
		// Inverse of createFromIgoInt for the same byte order.
		if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN)
			return (mYear << 16) | (mMonth << 8) | mDay;
		else
			return (mDay << 24) | (mMonth << 16) | (mYear & 0xFFFF);
	}

	private Calendar getCalendar()
	{
		if (mCalendar == null)
			mCalendar = new GregorianCalendar();

		updateCalendar();

		return mCalendar;
	}

	private void updateCalendar()
	{
		mCalendar.set(mYear, mMonth, mDay);
	}

	@Override
	public String toString()
	{
		return String.format("Year: %d, Month: %d, Day: %d", mYear, mMonth, mDay);
	}

}
