/*
 * Carries an int error code, 0 unless set, with the message; getErrCode returns it.
 */
package com.hp.mx.core.utilities.wbem;

public class MxWBEMException extends Exception {

   	int err = 0;
     
	public MxWBEMException(String error, int errcode) {
		super(error);
		err = errcode;
	}
 
	public int getErrCode() { return err; }   	
}
