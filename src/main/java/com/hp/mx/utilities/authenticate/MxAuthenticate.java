package com.hp.mx.utilities.authenticate;

import com.hp.mx.utilities.MxGetHostName;
import com.hp.mx.utilities.debug.MxTracer;
import com.sshtools.publickey.SshKeyPairGenerator;
import com.sshtools.publickey.SshPrivateKeyFileFactory;
import com.sshtools.publickey.SshPublicKeyFileFactory;
import com.sshtools.ssh.components.SshKeyPair;

import java.io.File;

public class MxAuthenticate {
	private static final MxTracer DEBUG = new MxTracer(MxAuthenticate.class);

	/**
	 * Makes the server's RSA key pair, in OpenSSH form, when either of its files is missing;
	 * existing keys are left alone. The private key is readable by its owner only.
	 */
	public static synchronized void setKeys() {
		File privateKey = new File(MxKey_t.SSH_PRIVATE_KEY.getFilename());
		File publicKey = new File(MxKey_t.SSH_PUBLIC_KEY.getFilename());
		if (privateKey.exists() && publicKey.exists())
			return;
		try {
			privateKey.getParentFile().mkdirs();
			SshKeyPair pair = SshKeyPairGenerator.generateKeyPair(SshKeyPairGenerator.SSH2_RSA, 2048);
			String comment = "mx@" + MxGetHostName.getHostname();
			SshPrivateKeyFileFactory.createFile(pair, null, comment,
					SshPrivateKeyFileFactory.OPENSSH_FORMAT, privateKey);
			privateKey.setReadable(false, false);
			privateKey.setReadable(true, true);
			SshPublicKeyFileFactory.createFile(pair.getPublicKey(), comment,
					SshPublicKeyFileFactory.OPENSSH_FORMAT, publicKey);
		} catch (Exception e) {
			DEBUG.exception(e);
		}
	}
}
