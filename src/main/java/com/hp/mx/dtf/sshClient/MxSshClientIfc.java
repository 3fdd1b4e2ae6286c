/*
 * Declares the SSH operations the management server offers: registering a node for SSH, probing a
 * node's SSH server and key login, running tools that report through callbacks, and managing
 * stored host keys.
 */
package com.hp.mx.dtf.sshClient;

import com.hp.mx.core.objectmodel.MxInvalidObjectNameException;
import com.hp.mx.dtf.MxTargetLiaisonIfc;

import java.io.IOException;
import java.util.Hashtable;

/**
 * The SSH service of the management server, as its callers use it.
 */
public interface MxSshClientIfc {

	boolean serverRegister(String nodeName, String userName, String password, boolean bHostbased)
			throws MxSshFailedException, IOException, MxInvalidObjectNameException;

	boolean isSshEnabled(String nodeName);

	String getServerIdString(String nodeName);

	boolean isSshAuthenticated(String nodeName, String userName);

	/**
	 * Returns nothing, so the tool's output and its end reach the caller only through the
	 * liaison's callbacks.
	 */
	void startJob(String targetNode, MxTargetLiaisonIfc liaison, MxTaskDefinition task);

	void killJob(String jobID) throws MxInvalidJobIDException;

	void addHostKey(String nodeName, String nodeHostkey) throws MxSshFailedException, IOException;

	Hashtable listKnownHostkeys() throws MxSshInvalidKnownHostsfile;

	String listHostKey();

	void removeHostKey(String nodeHostname) throws IOException;

	void reReadMxProperty();
}
