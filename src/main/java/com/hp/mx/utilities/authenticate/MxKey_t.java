package com.hp.mx.utilities.authenticate;

import com.hp.mx.utilities.MxPathProperty;

import java.io.File;

/**
 * The server's SSH key files, in the SSHKEYS folder.
 */
public enum MxKey_t {
	SSH_PRIVATE_KEY("id_rsa"),
	SSH_PUBLIC_KEY("id_rsa.pub");

	private final String name;

	MxKey_t(String name) {
		this.name = name;
	}

	public String getFilename() {
		return new File(MxPathProperty.getExpandedPath("SSHKEYS"), name).getPath();
	}
}
