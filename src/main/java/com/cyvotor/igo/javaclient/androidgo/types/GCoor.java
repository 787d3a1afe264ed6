/*
 * Holds a latitude and longitude in degrees and converts them to and from a 32-bit fixed-point
 * form with 23 fractional bits, used both in streams and in packed longs. A component equal to 250
 * marks a coordinate that is unset or could not be read.
 */
package com.cyvotor.igo.javaclient.androidgo.types;

import com.cyvotor.igo.javaclient.Application;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class GCoor
{

	/**
	 * Lies outside any valid degree value; isValid compares against it exactly.
	 */
	public static final double INVALID = 250.0;

	private static final int FIX_POINT_PRECISION = 23;

	public double latitude, longitude;

	public GCoor()
	{
		latitude = INVALID;
		longitude = INVALID;
	}

	public GCoor(final DataInputStream iIs)
	{
		try
		{
			latitude = iIs.readInt();
			longitude = iIs.readInt();

			// Dividing by 2^23 (8388608) turns the raw int into degrees, e.g. 381681664 becomes
			// 45.5.
			latitude /= (1 << FIX_POINT_PRECISION);
			longitude /= (1 << FIX_POINT_PRECISION);
		}
		catch (Exception e)
		{
			// A failed read sets both components to invalid rather than leaving one half filled.
			Application.D1("Gcoor", "load from inputstream failure", e);

			latitude = INVALID;
			longitude = INVALID;
		}
	}


	public static GCoor createFromString(final String iLatitude, final String iLongitude)
	{
		GCoor gCoor = new GCoor();

		try
		{
			gCoor.latitude = Double.parseDouble(iLatitude);
			gCoor.longitude = Double.parseDouble(iLongitude);
		}
		catch (NumberFormatException e)
		{
			gCoor.latitude = INVALID;
			gCoor.longitude = INVALID;
		}

		return gCoor;
	}

	// upper 32 bits hold the fixpoint longitude, lower 32 bits the fixpoint latitude
	public GCoor(final long iPackedCoordinates)
	{
		// The arithmetic shift keeps the sign of the longitude in the high word, and the int cast
		// below reads the low word as a signed latitude.
		longitude = iPackedCoordinates >> 32;
		longitude /= (1 << FIX_POINT_PRECISION);

		latitude = (int) (iPackedCoordinates & 0xFFFFFFFF);
		latitude /= (1 << FIX_POINT_PRECISION);
	}

	public GCoor(double iLatitude, double iLongitude)
	{
		latitude = iLatitude;
		longitude = iLongitude;
	}

	public void writeOut(final DataOutputStream iOs) throws IOException
	{
		// Mirrors the stream constructor, latitude first. The cast truncates toward zero, so a
		// value can lose up to one step of 1/8388608 degree.
		iOs.writeInt((int) (latitude * (1 << FIX_POINT_PRECISION)));
		iOs.writeInt((int) (longitude * (1 << FIX_POINT_PRECISION)));
	}

	public boolean isValid()
	{
		return latitude != INVALID && longitude != INVALID;
	}

	@Override
	public String toString()
	{
		return String.format("lat: %f, lon: %f", latitude, longitude);
	}

}
