package com.cyvotor.igo.javaclient.androidgo;

import com.cyvotor.igo.javaclient.Application;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Calls a method of an object, looked up by its name
 */
public final class GeneralFunctor {

	private static final String logname = "GeneralFunctor"; // For Log
	private Method mFunction = null;
	private String mName;
	private Object mObj;
	
	
	public GeneralFunctor(String name, Object obj, String functionName) {
		mName = name;
		mObj = obj;
		
		// Using java reflection, we can get funtions by their name
		Class c = obj.getClass();
		try {
			// getMethods lists only public methods, inherited ones included. With overloads, an
			// instance method wins over a static one of the same name, since the functor is
			// called on obj.
			for (Method m : c.getMethods()) {
				if (m.getName().equals(functionName)
						&& (mFunction == null || Modifier.isStatic(mFunction.getModifiers()))) {
					mFunction = m;
				}
			}
			
			if (mFunction == null) {
				Application.D1(logname, "Cannot find method: " + functionName, null);
			} else {
				// the declaring class may be non-public, as ProgramPhases.NNGInterface is
				mFunction.setAccessible(true);
			}
		} catch (Exception e) {
			Application.D1(logname, "Exception while trying to find method:", e);
		}
	}

	public String getName() {
		return mName;
	}
	
	public Class<?>[] getParameterTypes() {
		// Throws NullPointerException when the constructor found no method.
		return mFunction.getParameterTypes();
	}
	
	/**
	 * Returns null when no method was found, when the invocation threw, or when the method is
	 * void.
	 */
	public Object call(Object ... args) {
		Object ret = null;
		
		if (mFunction != null) {
			try {
				ret = mFunction.invoke(mObj, args);
			} catch (Exception e) {
				Application.D2(logname, "Error invoking method: " + mFunction.getName());
				for ( Object a : args) {
					Application.D2(logname, "Args: " + a);
				}
				Application.D1(logname, "" + mFunction, e);
			}
		}

		return ret;
	}
}
