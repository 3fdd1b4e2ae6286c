package com.hp.mx.core.objectmodel;

/**
 * A node name that is empty or names no host.
 */
public class MxInvalidObjectNameException extends Exception {

	public MxInvalidObjectNameException(String message) {
		super(message);
	}
}
