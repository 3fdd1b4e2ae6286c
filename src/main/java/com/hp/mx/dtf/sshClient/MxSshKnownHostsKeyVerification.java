package com.hp.mx.dtf.sshClient;

import com.hp.mx.database.GlobalSettings;
import com.hp.mx.utilities.MxPathProperty;
import com.hp.mx.utilities.debug.MxTracer;
import com.sshtools.publickey.AbstractKnownHostsKeyVerification;
import com.sshtools.publickey.SshPublicKeyFileFactory;
import com.sshtools.ssh.SshException;
import com.sshtools.ssh.components.SshPublicKey;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The nodes' host keys that the server knows, kept in known_hosts in the SSHKEYS folder. A key that
 * differs from the stored one is refused; an unknown node's key is accepted and saved when the
 * setting mx_dtf_ssh_accept_new_hostkey is true (the default), and refused otherwise.
 */
public class MxSshKnownHostsKeyVerification extends AbstractKnownHostsKeyVerification {
	private static final MxTracer DEBUG = new MxTracer(MxSshKnownHostsKeyVerification.class);
	private static MxSshKnownHostsKeyVerification ourInstance;
	private static boolean acceptNewHostKeys;

	static {
		reReadMxProperty();
	}

	private MxSshKnownHostsKeyVerification(String knownHostsFile) throws SshException {
		super(knownHostsFile);
		setHashHosts(false);
	}

	public static synchronized MxSshKnownHostsKeyVerification getInstance() {
		if (ourInstance == null) {
			File dir = MxPathProperty.getExpandedPath("SSHKEYS");
			dir.mkdirs();
			try {
				ourInstance = new MxSshKnownHostsKeyVerification(new File(dir, "known_hosts").getPath());
			} catch (SshException e) {
				throw new IllegalStateException("cannot read the known hosts file", e);
			}
		}
		return ourInstance;
	}

	public static void reReadMxProperty() {
		acceptNewHostKeys = GlobalSettings.getProperty("mx_dtf_ssh_accept_new_hostkey", "true")
				.trim().equalsIgnoreCase("true");
	}

	public void onUnknownHost(String host, SshPublicKey key) throws SshException {
		if (acceptNewHostKeys)
			allowHost(host, key, true);
		else
			DEBUG.error("unknown host key of " + host + " refused");
	}

	public void onHostKeyMismatch(String host, SshPublicKey allowedKey, SshPublicKey actualKey) {
		DEBUG.error("the host key of " + host + " has changed: refused");
	}

	/**
	 * Stores node's key, given as in an OpenSSH public key file, and saves the file.
	 */
	public void addHost(String nodeName, String hostKey) throws IOException, MxSshFailedException {
		SshPublicKey key = SshPublicKeyFileFactory.parse(hostKey.trim().getBytes()).toPublicKey();
		try {
			allowHost(nodeName, key, true);
		} catch (SshException e) {
			throw new MxSshFailedException(nodeName, e);
		}
	}

	public void removeHost(String nodeName, boolean save) throws IOException {
		removeAllowedHost(nodeName);
		if (save)
			saveHostFile();
	}

	public void clearHosts() throws IOException {
		for (Iterator it = new ArrayList(allowedHosts().keySet()).iterator(); it.hasNext(); )
			removeAllowedHost((String) it.next());
		saveHostFile();
	}
}
