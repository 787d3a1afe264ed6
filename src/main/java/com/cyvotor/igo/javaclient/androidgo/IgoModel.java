/*
 * A typed handle on a value in the iGo model tree, addressed by a path string and an expected
 * ArgumentTypes tag. get asks NNG for the value's bytes and decodes them with
 * AndroidGoInputStream. set encodes a value with AndroidGoOutputStream and hands the bytes to NNG.
 * Child handles are built by appending a path suffix to this model's path, starting from
 * ROOT_MODEL.
 */
package com.cyvotor.igo.javaclient.androidgo;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.NNG;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo.ArgumentTypes;
import com.cyvotor.igo.javaclient.androidgo.types.CString;
import com.cyvotor.igo.javaclient.androidgo.types.DateType;
import com.cyvotor.igo.javaclient.androidgo.types.GCoor;
import com.cyvotor.igo.javaclient.androidgo.types.TimeType;
import com.cyvotor.igo.javaclient.utils.ByteArrayOutputStreamDirect;
import com.cyvotor.igo.javaclient.utils.ByteArrayOutputStreamDirect.ByteArrayRegion;

import java.io.ByteArrayInputStream;
import java.io.IOException;

@SuppressWarnings("unused")
public class IgoModel<T> {
	private static final String logname = "IgoModel";
	
	AndroidGo.ArgumentTypes mType;
	String mModelPath;
	/**
	 * The untyped root of the path tree. get on it returns null without querying NNG, and the
	 * typed factory methods derive child models from it.
	 */
	public final static IgoModel<?> ROOT_MODEL = new IgoModel("", ArgumentTypes.TYP_UNKNOWN);

	IgoModel(String path, AndroidGo.ArgumentTypes type) {
		mModelPath = path;
		mType = type;
	}

	public T get() {
		Object res = null;

		if (mType != ArgumentTypes.TYP_UNKNOWN) {
			// The expected type is sent as its ordinal byte. A null answer throws, while a
			// decoding failure below is only logged, and get then returns null.
			byte[] b = NNG.queryModelValue(this, mModelPath, (byte) mType.ordinal());

			if (b == null) {
				throw new RuntimeException(String.format(
						"ERROR while getting value of model '%s'", mModelPath));
			}

			ByteArrayInputStream bais = new ByteArrayInputStream(b);
			AndroidGoInputStream input = new AndroidGoInputStream(bais);
			try {
				res = input.readSupportedObject().value;
			} catch (Exception e) {
				Application.D1(logname,
						String.format("ERROR while getting value of model '%s'", mModelPath), e);
			} finally {
				try {
					input.close();
				} catch (IOException e) {
				}
			}
		}

		// The cast is unchecked because of erasure, so a decoded value of another class only fails
		// with ClassCastException where the caller uses it as T.
		@SuppressWarnings("unchecked") T r = (T) res;
		return r;
	}

	public void set(T obj) {
		ByteArrayOutputStreamDirect baos = new ByteArrayOutputStreamDirect();
		AndroidGoOutputStream output = new AndroidGoOutputStream(baos);

		// The tag sent follows obj's Java class, not mType, apart from the String-to-CString case.
		try {
			// Writes tag and payload. For an unsupported type nothing is written. A null obj
			// throws, and that exception is caught and logged.
			// A C-string model takes its text as a CString.
			output.writeSupportedObject(mType == ArgumentTypes.TYP_CSTRING && obj instanceof String
					? new CString((String) obj) : obj);

			// Only the first size bytes of the region's buffer hold the encoded value, so both the
			// buffer and the size are passed on.
			ByteArrayRegion ba = baos.getBuffer();
			NNG.setModelValue(this, mModelPath, ba.buffer, ba.size);
		} catch (Exception e) {
			Application.D1(logname,
					String.format("ERROR while setting value of model '%s'", mModelPath), e);
		} finally {
			try {
				output.close();
			} catch (IOException e) {
			}
		}
	}

	public abstract static class IViewer<T> {
		private int mHandle;

		public abstract void update(IgoModel<T> model);

		public final void destroy() {
		}
	}

	public void addViewer(IViewer<T> viewer) {
	}

	public void removeViewer(IViewer<T> viewer) {
	}

	public void clearViewers() {
	}

	
	/**
	 * The child path is a plain concatenation with no separator added, so a model at "route" given
	 * ".length" yields "route.length". Each factory fixes the tag that get will request.
	 */
	public IgoModel<Integer> getIntModel(String path) {
		return new IgoModel<Integer>(mModelPath + path, ArgumentTypes.TYP_INT);
	}
	
	public IgoModel<Boolean> getBoolModel(String path) {
		return new IgoModel<Boolean>(mModelPath + path, ArgumentTypes.TYP_BOOL);
	}
	
	public IgoModel<Long> getQwordModel(String path) {
		return new IgoModel<Long>(mModelPath + path, ArgumentTypes.TYP_QWORD);
	}
	
	public IgoModel<Double> getDoubleModel(String path) {
		return new IgoModel<Double>(mModelPath + path, ArgumentTypes.TYP_DOUBLE);
	}
	
	public IgoModel<DateType> getDateModel(String path) {
		return new IgoModel<DateType>(mModelPath + path, ArgumentTypes.TYP_DATETYPE); 
	}
	
	public IgoModel<TimeType> getTimeModel(String path) {
		return new IgoModel<TimeType>(mModelPath + path, ArgumentTypes.TYP_TIMETYPE);	
	}
	
	public IgoModel<String> getStringModel(String path) {
		return new IgoModel<String>(mModelPath + path, ArgumentTypes.TYP_WSTRING);
	}
	
	public IgoModel<String> getCStringModel(String path) {
		return new IgoModel<String>(mModelPath + path, ArgumentTypes.TYP_CSTRING);
	}
	
	public IgoModel<GCoor> getGcoorModel(String path) {
		return new IgoModel<GCoor>(mModelPath + path, ArgumentTypes.TYP_GCOOR);
	}
}
