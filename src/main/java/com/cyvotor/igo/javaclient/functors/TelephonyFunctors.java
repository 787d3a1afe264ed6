package com.cyvotor.igo.javaclient.functors;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

public class TelephonyFunctors implements IFunctorCollection {

	/**
	 * Returns the current sim operator.
	 *
	 * @return - the sim operator. Returns "SIM_NA" if sim is not available.
	 */
	@SuppressWarnings("unused")
	public String getSimOperator() {
		final TelephonyManager manager = (TelephonyManager) Application.anApplication.
				getSystemService(Context.TELEPHONY_SERVICE);
		// The operator is returned only for a READY SIM; absent, locked or unknown states give
		// "SIM_NA".
		if ((manager != null) && (manager.getSimState() == TelephonyManager.SIM_STATE_READY)) {
			return manager.getSimOperator();
		} else {
			return "SIM_NA";
		}
	}

	/**
	 * Gets the network operator if we are on GSM, else returns NOT_GSM.
	 *
	 * @return Returns network operator or "NOT_GSM".
	 */
	@SuppressWarnings("unused")
	public String getGsmNetworkOperator() {
		final TelephonyManager manager = (TelephonyManager) Application.anApplication.
				getSystemService(Context.TELEPHONY_SERVICE);
		// CDMA, SIP and no-phone devices all give "NOT_GSM".
		if ((manager != null) && (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM)) {
			return manager.getNetworkOperator();
		} else {
			return "NOT_GSM";
		}
	}

	@Override
	public void registerFunctors() {
		final AndroidGo androidGo = AndroidGo.getInstance();
		// Functor names map to the method names given as strings here.
		androidGo.registerFunctor("android.telephony.getSimOperator", this, "getSimOperator");
		androidGo.registerFunctor("android.telephony.getGsmNetworkOperator", this, "getGsmNetworkOperator");
	}
}
