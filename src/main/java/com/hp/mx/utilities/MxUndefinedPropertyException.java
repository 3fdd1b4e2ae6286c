package com.hp.mx.utilities;

/**
 * A path key that neither the paths file nor a system property defines.
 */
public class MxUndefinedPropertyException extends RuntimeException {

	public MxUndefinedPropertyException(String key) {
		super("undefined property: " + key);
	}
}
