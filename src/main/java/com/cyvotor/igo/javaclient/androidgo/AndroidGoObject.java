package com.cyvotor.igo.javaclient.androidgo;

/**
 * One decoded value of the engine's wire format: its type (the wire tag is the ordinal) and value.
 */
class AndroidGoObject {
	AndroidGo.ArgumentTypes type;
	Object value;
}
