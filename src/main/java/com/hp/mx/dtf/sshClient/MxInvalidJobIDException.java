package com.hp.mx.dtf.sshClient;

/**
 * No tool of this task ID is running.
 */
public class MxInvalidJobIDException extends Exception {

	public MxInvalidJobIDException(String jobID) {
		super("no running task with ID " + jobID);
	}
}
