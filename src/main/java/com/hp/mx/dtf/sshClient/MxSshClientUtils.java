package com.hp.mx.dtf.sshClient;

import com.hp.mx.core.objectmodel.MxInvalidObjectNameException;
import com.hp.mx.database.GlobalSettings;
import com.hp.mx.utilities.MxCMS;
import com.hp.mx.utilities.MxFile;
import com.hp.mx.utilities.MxGetHostName;
import com.hp.mx.utilities.MxPathProperty;
import com.hp.mx.utilities.MxUndefinedPropertyException;
import com.hp.mx.utilities.authenticate.MxKey_t;
import com.hp.mx.utilities.debug.MxTracer;
import com.sshtools.net.SocketTransport;
import com.sshtools.publickey.SshPrivateKeyFileFactory;
import com.sshtools.ssh.PublicKeyAuthentication;
import com.sshtools.ssh.SshAuthentication;
import com.sshtools.ssh.SshClient;
import com.sshtools.ssh.SshConnector;
import com.sshtools.ssh.SshException;
import com.sshtools.ssh.SshSession;
import com.sshtools.ssh.components.SshKeyPair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Consumer;

/**
 * The SSH work of MxSshClientImpl: connections to nodes, commands on them, and the same set-up
 * as serverRegister on this server's own files.
 */
class MxSshClientUtils {
	private static final MxTracer DEBUG = new MxTracer(MxSshClientUtils.class);

	/**
	 * Makes the server's SSH folders; a folder key that is not defined throws.
	 */
	static void init() throws MxUndefinedPropertyException {
		MxPathProperty.getExpandedPath("SSHKEYS").mkdirs();
		MxPathProperty.getExpandedPath("SSHTMP").mkdirs();
	}

	/**
	 * A connection, not yet authenticated, to the SSH port of the node (the setting
	 * mx_dtf_ssh_port, 22 by default), its host key checked against the known hosts.
	 */
	static SshClient myOpenSshConnection(String nodeName, String userName)
			throws MxInvalidObjectNameException, MxSshFailedException {
		if (nodeName == null || nodeName.trim().length() == 0)
			throw new MxInvalidObjectNameException("empty node name");
		try {
			InetAddress.getByName(nodeName);
		} catch (UnknownHostException e) {
			throw new MxInvalidObjectNameException("unknown node: " + nodeName);
		}
		int port = GlobalSettings.getPropertyAsInt("mx_dtf_ssh_port", 22);
		try {
			SshConnector con = SshConnector.createInstance();
			con.getContext().setHostKeyVerification(MxSshKnownHostsKeyVerification.getInstance());
			SocketTransport transport = new SocketTransport(nodeName, port);
			transport.setTcpNoDelay(true);
			return con.connect(transport, userName, true);
		} catch (IOException e) {
			throw new MxSshFailedException(nodeName, e);
		} catch (SshException e) {
			throw new MxSshFailedException(nodeName, e);
		}
	}

	/**
	 * Logs in on ssh as userName with the server's private key; the authentication state.
	 */
	static int keyAuthenticate(SshClient ssh, String userName) throws IOException, SshException {
		SshKeyPair pair;
		try {
			pair = SshPrivateKeyFileFactory.parse(
					Files.readAllBytes(new File(MxKey_t.SSH_PRIVATE_KEY.getFilename()).toPath()))
					.toKeyPair(null);
		} catch (com.sshtools.publickey.InvalidPassphraseException e) {
			throw new IOException(e);
		}
		PublicKeyAuthentication auth = new PublicKeyAuthentication();
		auth.setUsername(userName);
		auth.setPrivateKey(pair.getPrivateKey());
		auth.setPublicKey(pair.getPublicKey());
		return ssh.authenticate(auth);
	}

	/**
	 * The node's operating system, from `uname -s` over ssh: "HPUX", "WINNT", "Linux" or the name
	 * the node gives; "Embedded" for a node that cannot answer so, as a management processor.
	 */
	static String discoverOSName(String nodeName, SshClient ssh) {
		StringBuffer out = new StringBuffer();
		int status;
		try {
			status = executeSshCommand(ssh.openSessionChannel(), "uname -s", out::append);
		} catch (Exception e) {
			DEBUG.exception(e);
			status = -1;
		}
		String name = out.toString().trim();
		DEBUG.finest(nodeName + " is " + name + ", status " + status);
		if (status != 0 || name.length() == 0)
			return "Embedded";
		if (name.equals("HP-UX"))
			return "HPUX";
		if (name.startsWith("CYGWIN") || name.startsWith("Windows"))
			return "WINNT";
		return name;
	}

	static int executeSshCommand(SshSession session, String command) throws SshException {
		return executeSshCommand(session, command, null);
	}

	/**
	 * Runs command on the session, giving each line of its output to lines (when not null); the
	 * command's exit status, -1 where it fails.
	 */
	static int executeSshCommand(SshSession session, String command, Consumer<String> lines)
			throws SshException {
		if (!session.executeCommand(command))
			return -1;
		try {
			Thread stderr = drain(session.getStderrInputStream());
			BufferedReader in = new BufferedReader(new InputStreamReader(session.getInputStream()));
			for (String line = in.readLine(); line != null; line = in.readLine())
				if (lines != null)
					lines.accept(line);
			stderr.join();
			while (!session.isClosed() && session.getClient().isConnected())
				Thread.sleep(10);
		} catch (IOException | InterruptedException e) {
			DEBUG.exception(e);
			session.close();
			return -1;
		}
		int status = session.exitCode();
		return status == SshSession.EXITCODE_NOT_RECEIVED ? -1 : status;
	}

	static Thread drain(InputStream in) {
		Thread t = new Thread(() -> {
			try {
				in.transferTo(OutputStream.nullOutputStream());
			} catch (IOException e) {
				// the channel has closed
			}
		});
		t.setDaemon(true);
		t.start();
		return t;
	}

	static String printAuthenticationProtocolState(int state) {
		switch (state) {
			case SshAuthentication.COMPLETE:
				return "COMPLETE";
			case SshAuthentication.FAILED:
				return "FAILED";
			case SshAuthentication.FURTHER_AUTHENTICATION_REQUIRED:
				return "FURTHER_AUTHENTICATION_REQUIRED";
			case SshAuthentication.CANCELLED:
				return "CANCELLED";
			case SshAuthentication.PUBLIC_KEY_ACCEPTABLE:
				return "PUBLIC_KEY_ACCEPTABLE";
			default:
				return "UNKNOWN(" + state + ")";
		}
	}

	/**
	 * The name of the server's key file on a node: id_rsa.pub of server cms1 is id_rsa.cms1.
	 */
	static String getKeyFilename(String serverHost, String keyFileName) {
		String base = keyFileName.endsWith(".pub")
				? keyFileName.substring(0, keyFileName.length() - 4) : keyFileName;
		return base + "." + serverHost;
	}

	static String getBackupFilename(String fileName) {
		return fileName + ".orig";
	}

	/**
	 * Gives the owner alone access to a local staging file or folder; with create, the file is
	 * made first when missing, as its caller is about to write it.
	 */
	static void localSshFilePerm(File file, boolean create) throws IOException {
		if (create && !file.exists())
			file.createNewFile();
		file.setReadable(false, false);
		file.setReadable(true, true);
		file.setWritable(false, false);
		file.setWritable(true, true);
		file.setExecutable(false, false);
		file.setExecutable(file.isDirectory(), true);
	}

	/**
	 * serverRegister on this server itself, with no connection. The user's home is
	 * mx_dtf_local_home_dir/user when that setting is given, and else the system's; the sshd
	 * folder is mx_dtf_local_sshd_dir, or the system's.
	 */
	static void serverRegisterLocal(String nodeName, String userName, boolean bHostbased)
			throws IOException, MxSshFailedException {
		MxFile pubKey = new MxFile(MxKey_t.SSH_PUBLIC_KEY.getFilename());
		if (!bHostbased) {
			MxFile sshDir = new MxFile(localHome(userName), ".ssh");
			sshDir.mkdirs();
			pubKey.copy(new MxFile(sshDir,
					getKeyFilename(MxGetHostName.getHostname(), pubKey.getName())), true);
			MxFile authKeys = new MxFile(sshDir, "authorized_keys2");
			if (authKeys.exists()) {
				authKeys.copy(new MxFile(sshDir, getBackupFilename("authorized_keys2")), true);
				appendText(authKeys, "\n");
				authKeys.append(pubKey);
			} else
				pubKey.copy(authKeys, true);
			return;
		}
		String cmsHost = InetAddress.getLocalHost().getCanonicalHostName().toLowerCase();
		MxFile dir = new MxFile(GlobalSettings.getProperty("mx_dtf_local_sshd_dir",
				MxCMS.isWindows() ? "/etc" : MxCMS.isHPUX() ? "/opt/ssh/etc" : "/etc/ssh"));
		String pidFile = "/var/run/sshd.pid";
		boolean restart = false;
		MxFile config = new MxFile(dir, "sshd_config");
		if (config.exists()) {
			StringBuffer text = new StringBuffer();
			for (String line : Files.readAllLines(config.toPath())) {
				if (line.indexOf("HostbasedAuthentication") >= 0
						&& (line.startsWith("#") || line.toLowerCase().indexOf(" yes") < 0)) {
					line = "HostbasedAuthentication yes ";
					restart = true;
				}
				if (!line.startsWith("#") && line.indexOf("PidFile") >= 0)
					pidFile = line.trim().replaceFirst("^.*\\s", "");
				text.append(line).append('\n');
			}
			if (restart) {
				config.copy(new MxFile(dir, getBackupFilename("sshd_config")), true);
				Files.write(config.toPath(), text.toString().getBytes());
			}
		}
		MxFile shosts = new MxFile(dir, "shosts.equiv");
		if (!shosts.exists())
			appendText(shosts, cmsHost + "\n");
		else if (shosts.findLinesWith(cmsHost).size() == 0) {
			shosts.copy(new MxFile(dir, getBackupFilename("shosts.equiv")), true);
			appendText(shosts, "\n" + cmsHost);
			if (shosts.findLinesWith("localhost").size() == 0)
				appendText(shosts, "\nlocalhost");
		}
		MxFile knownHosts = new MxFile(dir, "ssh_known_hosts");
		boolean addLocalhost = false;
		if (knownHosts.exists()) {
			knownHosts.copy(new MxFile(dir, getBackupFilename("ssh_known_hosts")), true);
			addLocalhost = knownHosts.findLinesWith("localhost").size() == 0;
		}
		appendText(knownHosts, cmsHost + " ");
		knownHosts.append(pubKey);
		if (addLocalhost) {
			appendText(knownHosts, "\nlocalhost ");
			knownHosts.append(pubKey);
		}
		if (restart && !MxCMS.isWindows()) {
			String pid = new String(Files.readAllBytes(new File(pidFile).toPath())).trim();
			if (!pid.matches("[0-9]+"))
				throw new MxSshFailedException(nodeName, "invalid sshd process id:" + pid);
			new ProcessBuilder("kill", "-HUP", pid).start();
		}
	}

	private static File localHome(String userName) throws IOException {
		String homes = GlobalSettings.getProperty("mx_dtf_local_home_dir", null);
		if (homes != null)
			return new File(homes, userName);
		File home = new File(System.getProperty("user.home"));
		if (userName.equals(System.getProperty("user.name")))
			return home;
		MxFile passwd = new MxFile("/etc/passwd");
		for (Object line : passwd.exists() ? passwd.findLinesWith(userName + ":") : List.of())
			if (((String) line).startsWith(userName + ":"))
				return new File(((String) line).split(":")[5]);
		return new File(home.getParentFile(), userName);
	}

	private static void appendText(File file, String text) throws IOException {
		FileWriter out = new FileWriter(file, true);
		out.write(text);
		out.close();
	}

	static boolean isSshEnabled(String nodeName) {
		return getServerIdString(nodeName) != null;
	}

	/**
	 * The identification the node's SSH server sends, null where none answers.
	 */
	static String getServerIdString(String nodeName) {
		try {
			SshClient ssh = myOpenSshConnection(nodeName, System.getProperty("user.name"));
			String id = ssh.getRemoteIdentification();
			ssh.disconnect();
			return id;
		} catch (Exception e) {
			DEBUG.exception(e);
			return null;
		}
	}

	/**
	 * True when userName logs in on the node with the server's private key.
	 */
	static boolean isSshAuthenticated(String nodeName, String userName) {
		try {
			SshClient ssh = myOpenSshConnection(nodeName, userName);
			int state = keyAuthenticate(ssh, userName);
			ssh.disconnect();
			return state == SshAuthentication.COMPLETE;
		} catch (Exception e) {
			DEBUG.exception(e);
			return false;
		}
	}
}
