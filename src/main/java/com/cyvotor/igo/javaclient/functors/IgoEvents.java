/*
 * Registers onExitPressed with AndroidGo under android.on_exit_pressed. The handler only passes a
 * message to Application.D5, so an exit press has no other effect here.
 */
package com.cyvotor.igo.javaclient.functors;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

public class IgoEvents implements IFunctorCollection {
	private static final String logname = "IgoEvents";

	/**
	 * Callback from igo when exit is pressed.
	 */
	@SuppressWarnings("unused")
	public void onExitPressed() {
		Application.D5(logname, "onExitPressed");
	}

	@Override
	public void registerFunctors() {
		AndroidGo androidGo = AndroidGo.getInstance();
		androidGo.registerFunctor("android.on_exit_pressed", this,
				"onExitPressed");
	}
}
