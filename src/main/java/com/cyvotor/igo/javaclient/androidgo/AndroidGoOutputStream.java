/*
 * Serializes values into the tagged binary layout used for iGo arguments, on top of
 * DataOutputStream's big-endian primitives. writeSupportedObject picks a type tag from the value's
 * Java class, writes that ArgumentTypes ordinal as one byte, then writes the payload.
 * writeSupportedObjectType writes the tag byte alone. Strings are written either as one byte per
 * character (writeCString, writeString) or through StreamUtility's UTF-8 writer.
 */
package com.cyvotor.igo.javaclient.androidgo;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo.ArgumentTypes;
import com.cyvotor.igo.javaclient.androidgo.types.CString;
import com.cyvotor.igo.javaclient.androidgo.types.DateType;
import com.cyvotor.igo.javaclient.androidgo.types.GCoor;
import com.cyvotor.igo.javaclient.androidgo.types.TimeType;
import com.cyvotor.igo.javaclient.utils.ByteArrayOutputStreamDirect.ByteArrayRegion;
import com.cyvotor.igo.javaclient.utils.StreamUtility;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class AndroidGoOutputStream extends DataOutputStream {
	private static final String logname = AndroidGoOutputStream.class.getName();	// for Log

	public AndroidGoOutputStream(OutputStream out) {
		super(out);
	}
	
	/**
	 * Writes a 2-byte character count followed by one byte per character, so a 3-character string
	 * takes 5 bytes.
	 */
	public void writeCString(CString s) throws IOException {
		writeShort(s.length());		// size of String
		for (int i=0; i<s.length(); i++) {
			// only the low byte of each character is written
			writeByte(s.charAt(i) & 0xFF);
		}
	}

	/**
	 * Uses the same layout as writeCString, but for a plain String. writeSupportedObject doesn't
	 * call it, because it sends a String as UTF-8 instead.
	 */
	public void writeString(String s) throws IOException {
		writeShort(s.length());		// size of String
		for (int i=0; i<s.length(); i++) {
			// only the low byte of each character is written
			writeByte(s.charAt(i) & 0xFF);
		}
	}

	public void writeUtf8(String s) throws IOException {
		StreamUtility.writeUtf8(s, this);
	}
		
	/**
	 * Each branch writes one tag byte and then a payload. For example, an Integer becomes the tag
	 * plus 4 big-endian bytes, and a DateType becomes the tag, a 2-byte year, a 1-byte month and a
	 * 1-byte day. An unsupported value is only logged, so no tag or payload reaches the stream for
	 * it.
	 */
	public void writeSupportedObject(Object obj) throws IOException {
		if (obj instanceof Integer) {
			writeByte(ArgumentTypes.TYP_INT.ordinal());
			writeInt((Integer)obj);
		} else if (obj instanceof Boolean) {
			writeByte(ArgumentTypes.TYP_BOOL.ordinal());
			writeBoolean((Boolean)obj);
		} else if (obj instanceof String) {
			writeByte(ArgumentTypes.TYP_WSTRING.ordinal());
			writeUtf8((String) obj);
		} else if (obj instanceof CString) {
			writeByte(ArgumentTypes.TYP_CSTRING.ordinal());
			writeCString((CString) obj);
		} else if (obj instanceof Long) {
			writeByte(ArgumentTypes.TYP_QWORD.ordinal());
			writeLong((Long)obj);
		} else if (obj instanceof GCoor) {
			writeByte(ArgumentTypes.TYP_GCOOR.ordinal());
			((GCoor)obj).writeOut(this);
		} else if (obj instanceof byte[]) {
			byte[] o = (byte[])obj;
			writeByte(ArgumentTypes.TYP_BUFFER.ordinal());
			writeInt(o.length);
			write(o);
		} else if (obj instanceof ByteArrayRegion) {
			ByteArrayRegion o = (ByteArrayRegion)obj;
			writeByte(ArgumentTypes.TYP_BUFFER.ordinal());
			writeInt(o.size);
			write(o.buffer, 0, o.size);
		} else if (obj instanceof TimeType) {
			writeByte(ArgumentTypes.TYP_TIMETYPE.ordinal());
			writeInt(((TimeType)obj).getMillisecFromMidnight());
		} else if (obj instanceof DateType) {
			writeByte(ArgumentTypes.TYP_DATETYPE.ordinal());
			DateType date = (DateType) obj;
			writeShort(date.getYear());
			writeByte(date.getMonth());
			writeByte(date.getDay());
		} else if (obj instanceof Double) {
			writeByte(ArgumentTypes.TYP_DOUBLE.ordinal());
			writeDouble((Double) obj);
		} else {
			Application.D2(logname, "Unsupported argument type: " + obj.getClass().toString());
		}
	}
	
	/* Write supported object type only */
	public void writeSupportedObjectType(Object obj) throws IOException {
		ArgumentTypes tp = ArgumentTypes.getSupportedObjectType(obj);
		
		if (tp != ArgumentTypes.TYP_UNKNOWN) {
			writeByte(tp.ordinal());
		} else {
			Application.D2(logname, "Unsupported argument type: " + obj.getClass().toString());
		}
	}	
}
