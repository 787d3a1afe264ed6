/*
 * Keeps a copy of the input re-encoded to US-ASCII, and every CharSequence method reads that copy.
 */
package com.cyvotor.igo.javaclient.androidgo.types;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

public class CString implements CharSequence
{

	private String mStr;

	public CString(final String iStr)
	{
		final CharBuffer charBuffer = CharBuffer.wrap(iStr);
		// Charset.encode replaces each character that has no ASCII form with a replacement byte,
		// and the backing array can be longer than the encoded data, so only bytes up to limit()
		// are decoded.
		final ByteBuffer byteBuffer = Charset.forName("US-ASCII").encode(charBuffer);
		byte[] bytes = byteBuffer.array();

		try
		{
			if (bytes != null)
				mStr = new String(bytes, 0, byteBuffer.limit(), "US-ASCII");
		}
		catch (Exception e)
		{
		}

		// Falls back to the input unchanged if decoding threw.
		if (mStr == null)
			mStr = iStr;
	}

	@Override
	public int length()
	{
		return mStr.length();
	}

	@Override
	public char charAt(int iIndex)
	{
		return mStr.charAt(iIndex);
	}

	@Override
	public CharSequence subSequence(int start, int end)
	{
		return mStr.subSequence(start, end);
	}

	@Override
	public String toString()
	{
		return mStr;
	}

}
