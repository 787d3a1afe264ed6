package com.cyvotor.igo.javaclient;

import com.cyvotor.igo.primo.PrimoActivityGooglePlay;

/**
 * The launcher activity.
 */
public class MainActivity extends PrimoActivityGooglePlay {
}
