package com.hp.mx.dtf.sshClient;

/**
 * An SSH or SFTP step that failed, with the node it failed on named in the message.
 */
public class MxSshFailedException extends Exception {

	public MxSshFailedException(String nodeName, Exception cause) {
		super(nodeName + ": " + cause.getMessage(), cause);
	}

	public MxSshFailedException(String nodeName, String message) {
		super(nodeName + ": " + message);
	}

	public MxSshFailedException(String message) {
		super(message);
	}
}
