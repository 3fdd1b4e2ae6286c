/*
 * Tests the SSH client singleton end to end against TestNode servers on 127.0.0.1. It covers key
 * creation and environment at start, registering the public key on a node, a management processor
 * and this server, host-based login setup, host key lists, the password cache, and running or
 * killing tools. Settings come from config/globalsettings.props under the temporary MX_HOME, which
 * settings() rewrites to aim the client at a node's port. Every test shares one client and one
 * node, so tests that switch nodes restore the port in finally.
 */
package com.hp.mx.dtf.sshClient;

import com.hp.mx.core.objectmodel.MxInvalidObjectNameException;
import com.hp.mx.dtf.MxTargetLiaisonIfc;
import com.hp.mx.utilities.MxGetHostName;
import com.hp.mx.utilities.authenticate.MxKey_t;
import com.sshtools.publickey.SshPublicKeyFileFactory;
import com.sshtools.ssh.components.SshPublicKey;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The SSH service through getInstance(), against the managed node of the tests on 127.0.0.1.
 */
class MxSshClientImplTest {
	/**
	 * The temporary MX_HOME shared by every test of the class.
	 */
	@TempDir
	static Path home;
	static TestNode node;
	static MxSshClientImpl client;
	static String key;

	@BeforeAll
	static void start() throws Exception {
		// MX_HOME and the settings must exist before getInstance runs. The public key file is read
		// only after getInstance, which the first test expects to have created it.
		System.setProperty("MX_HOME", home.toString());
		Files.createDirectories(home.resolve("config"));
		// A regular node, with user alice and password secret, whose root is home/node; it runs
		// the commands it receives.
		node = new TestNode(Files.createDirectories(home.resolve("node")), "alice", "secret", false);
		port(node.port());
		client = MxSshClientImpl.getInstance();
		key = Files.readString(Path.of(MxKey_t.SSH_PUBLIC_KEY.getFilename()));
	}

	@AfterAll
	static void stop() throws Exception {
		node.close();
	}

	static void port(int port) throws Exception {
		settings(port, true);
	}

	static void settings(int port, boolean acceptNewHostKeys) throws Exception {
		// Sets password expiry to 1000, which cachesPasswordsUntilTheyExpire outlasts with a 1200
		// ms sleep. mxbypass names the user whose MSA tools run locally. The local home and sshd
		// folders point under home, so registering on this machine writes only there.
		Files.writeString(home.resolve("config/globalsettings.props"), "mx_dtf_password_expire_time=1000\n"
				+ "mx_dtf_ssh_bypass_user=mxbypass\nmx_dtf_ssh_port=" + port + "\nmx_dtf_local_home_dir=" + home.resolve("homes")
				+ "\nmx_dtf_local_sshd_dir=" + home.resolve("sshd") + "\nmx_dtf_ssh_accept_new_hostkey=" + acceptNewHostKeys + "\n");
	}

	static Process pidFile(Path file) throws Exception {
		// A sleep 60 process whose pid is written to the given pid file. Its ending within the
		// wait shows the client signalled that pid.
		Process sleeper = new ProcessBuilder("sleep", "60").start();
		Files.createDirectories(file.getParent());
		Files.writeString(file, sleeper.pid() + "\n");
		return sleeper;
	}

	static String cmsHost() throws Exception {
		// The lower-cased canonical name of this machine, which the client is expected to write
		// into shosts.equiv and ssh_known_hosts.
		return InetAddress.getLocalHost().getCanonicalHostName().toLowerCase();
	}

	static void noConnectionLeftOpen() throws Exception {
		// Polls up to 100 times at 50 ms, about five seconds, so a session still closing on the
		// node's side does not fail the check.
		for (int i = 0; i < 100 && node.sessions() > 0; i++)
			Thread.sleep(50);
		assertEquals(0, node.sessions());
	}

	@Test
	void startsOnceWithSettingsKeysAndEnvironment() {
		assertSame(client, MxSshClientImpl.getInstance());
		assertTrue(Files.exists(Path.of(MxKey_t.SSH_PRIVATE_KEY.getFilename())));
		// OpenSSH public key text begins with the key type.
		assertTrue(key.startsWith("ssh-rsa "));
		// The captured environment appends /opt/mx/bin to PATH, keeps HOME, and holds one
		// NAME=value line for each.
		assertTrue(client.getEnv().contains("PATH=" + System.getenv("PATH") + ":/opt/mx/bin\n"));
		assertTrue(client.getEnv().contains("HOME=" + System.getenv("HOME") + "\n"));
	}

	@Test
	void registersTheKeyForTheUserKeepingTheOldList() throws Exception {
		Path ssh = Files.createDirectories(home.resolve("node/.ssh"));
		Files.writeString(ssh.resolve("authorized_keys2"), "ssh-rsa AAAAold old\n");
		// Before registering, alice has no key on the node, so key login is expected to fail.
		assertFalse(client.isSshAuthenticated("127.0.0.1", "alice"));
		assertTrue(client.serverRegister("127.0.0.1", "alice", "secret", false));
		noConnectionLeftOpen();
		// The key is copied to .ssh/id_rsa.<this host>, and the old list is kept as
		// authorized_keys2.orig. The key is appended after an empty line: old text, newline, key.
		assertEquals(key, Files.readString(ssh.resolve("id_rsa." + MxGetHostName.getHostname())));
		assertEquals("ssh-rsa AAAAold old\n", Files.readString(ssh.resolve("authorized_keys2.orig")));
		assertEquals("ssh-rsa AAAAold old\n\n" + key, Files.readString(ssh.resolve("authorized_keys2")));
		assertTrue(client.isSshAuthenticated("127.0.0.1", "alice"));
		// bob is not the node's user, so key login fails even with the key registered.
		assertFalse(client.isSshAuthenticated("127.0.0.1", "bob"));
	}

	@Test
	void setsUpHostBasedLoginAndSignalsSshd() throws Exception {
		Path etc = Files.createDirectories(home.resolve("node/etc/ssh"));
		// The commented HostbasedAuthentication line is expected to become
		// "HostbasedAuthentication yes " with a trailing space, with the original kept as
		// sshd_config.orig.
		Files.writeString(etc.resolve("sshd_config"), "Port 22\n#HostbasedAuthentication no\n");
		Files.writeString(etc.resolve("shosts.equiv"), "other.host\n");
		Files.writeString(etc.resolve("ssh_known_hosts"), "other.host ssh-rsa AAAAold\n");
		Process sshd = pidFile(home.resolve("node/var/run/sshd.pid"));
		assertTrue(client.serverRegister("127.0.0.1", "alice", "secret", true));
		assertEquals("Port 22\nHostbasedAuthentication yes \n", Files.readString(etc.resolve("sshd_config")));
		assertEquals("Port 22\n#HostbasedAuthentication no\n", Files.readString(etc.resolve("sshd_config.orig")));
		// shosts.equiv gets an empty line and then this host; ssh_known_hosts gets this host, a
		// space and the public key.
		assertEquals("other.host\n\n" + cmsHost(), Files.readString(etc.resolve("shosts.equiv")));
		assertEquals("other.host ssh-rsa AAAAold\n" + cmsHost() + " " + key, Files.readString(etc.resolve("ssh_known_hosts")));
		assertTrue(sshd.waitFor(10, TimeUnit.SECONDS));
		// The per-host folder under var/sshtmp is expected to be gone once registering returns.
		assertFalse(Files.exists(home.resolve("var/sshtmp/127.0.0.1")));
	}

	@Test
	void sendsTheKeyToAManagementProcessor() throws Exception {
		// A management processor records commands and runs none. Registering there is expected to
		// send one AddKey command carrying the key.
		try (TestNode mp = new TestNode(Files.createDirectories(home.resolve("mp")), "admin", "pw", true)) {
			port(mp.port());
			// Host keys are dropped before and after, because this extra node generates its own
			// host key.
			client.removeHostKey(null);
			assertTrue(client.serverRegister("localhost", "admin", "pw", false));
			assertEquals("class=\"AddKey\"  Key=" + key, mp.commands().get(mp.commands().size() - 1));
			Path pub = Path.of(MxKey_t.SSH_PUBLIC_KEY.getFilename());
			// A key text of 2048 characters ("ssh-rsa " plus 2040 A) is expected to be refused.
			// The real key is written back in finally.
			Files.writeString(pub, "ssh-rsa " + "A".repeat(2040));
			try {
				assertFalse(client.serverRegister("localhost", "admin", "pw", false));
			} finally {
				Files.writeString(pub, key);
			}
		} finally {
			client.removeHostKey(null);
			port(node.port());
		}
	}

	@Test
	void registersOnThisServerWithoutAPassword() throws Exception {
		String user = "carol", host = MxGetHostName.getHostname();
		// Registers on this machine's own host name with no password. The key goes into
		// homes/carol/.ssh, and the sshd files come from the configured sshd folder, whose PidFile
		// line names the pid to signal.
		Path sshd = Files.createDirectories(home.resolve("sshd"));
		Files.writeString(sshd.resolve("sshd_config"), "#HostbasedAuthentication no\nPidFile " + sshd.resolve("pid") + "\n");
		Process sleeper = pidFile(sshd.resolve("pid"));
		assertTrue(client.serverRegister(host, user, null, false));
		assertEquals(key, Files.readString(home.resolve("homes/carol/.ssh/authorized_keys2")));
		assertEquals(key, Files.readString(home.resolve("homes/carol/.ssh/id_rsa." + host)));
		// With host-based login, the commented line is replaced at the top. shosts.equiv and
		// ssh_known_hosts, absent before, are created with no leading empty line.
		assertTrue(client.serverRegister(host, user, null, true));
		assertTrue(Files.readString(sshd.resolve("sshd_config")).startsWith("HostbasedAuthentication yes"));
		assertTrue(Files.exists(sshd.resolve("sshd_config.orig")));
		assertEquals(cmsHost() + "\n", Files.readString(sshd.resolve("shosts.equiv")));
		assertEquals(cmsHost() + " " + key, Files.readString(sshd.resolve("ssh_known_hosts")));
		assertTrue(sleeper.waitFor(10, TimeUnit.SECONDS));
	}

	@Test
	void refusesWrongPasswordsBadNamesAndAMissingKey() throws Exception {
		// A wrong password throws MxSshFailedException naming the host. A null password for a
		// remote node returns false. An empty or unresolvable host throws
		// MxInvalidObjectNameException. A missing public key file throws FileNotFoundException.
		MxSshFailedException e = assertThrows(MxSshFailedException.class,
				() -> client.serverRegister("127.0.0.1", "alice", "wrong", false));
		assertTrue(e.getMessage().startsWith("127.0.0.1: password authentication failed:FAILED"));
		// The failed login must leave no session open on the node.
		noConnectionLeftOpen();
		assertFalse(client.serverRegister("127.0.0.1", "alice", null, false));
		assertThrows(MxInvalidObjectNameException.class, () -> client.serverRegister("", "alice", "secret", false));
		assertThrows(MxInvalidObjectNameException.class, () -> client.serverRegister("no.such.node.invalid", "alice", "secret", false));
		// The key file is moved aside and moved back in finally, so later tests still find it.
		Path pub = Path.of(MxKey_t.SSH_PUBLIC_KEY.getFilename()), moved = pub.resolveSibling("moved");
		Files.move(pub, moved);
		try {
			assertThrows(FileNotFoundException.class, () -> client.serverRegister("127.0.0.1", "alice", "secret", false));
		} finally {
			Files.move(moved, pub);
		}
	}

	@Test
	void probesANodeAndAPortWhereNothingListens() throws Exception {
		assertTrue(client.isSshEnabled("127.0.0.1"));
		// The identification string sent by the MINA SSHD node.
		assertTrue(client.getServerIdString("127.0.0.1").startsWith("SSH-2.0-APACHE-SSHD"));
		int closed;
		// Binding port 0 and then closing the socket gives a port on which nothing listens for the
		// rest of the test.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		try {
			port(closed);
			assertFalse(client.isSshEnabled("127.0.0.1"));
			assertNull(client.getServerIdString("127.0.0.1"));
		} finally {
			port(node.port());
		}
	}

	@Test
	void keepsListsAndChecksHostKeys() throws Exception {
		assertTrue(client.isSshEnabled("127.0.0.1"));
		// listKnownHostkeys maps each host to a table of its keys; the node's key is taken out
		// here so it can be added back.
		Hashtable hosts = client.listKnownHostkeys();
		SshPublicKey hostKey = (SshPublicKey) ((Hashtable) hosts.get("127.0.0.1")).values().iterator().next();
		assertTrue(client.listHostKey().contains("127.0.0.1"));
		client.removeHostKey("127.0.0.1");
		assertFalse(client.listKnownHostkeys().containsKey("127.0.0.1"));
		// The key is added back as OpenSSH text with comment n.
		client.addHostKey("127.0.0.1", new String(SshPublicKeyFileFactory.create(hostKey, "n", SshPublicKeyFileFactory.OPENSSH_FORMAT).getFormattedKey()));
		assertTrue(client.listKnownHostkeys().containsKey("127.0.0.1"));
		try (TestNode other = new TestNode(Files.createDirectories(home.resolve("other")), "alice", "secret", false)) {
			port(other.port());
			assertFalse(client.isSshEnabled("127.0.0.1"));
			client.removeHostKey("127.0.0.1");
			settings(other.port(), false);
			client.reReadMxProperty();
			assertFalse(client.isSshEnabled("127.0.0.1"));
			port(other.port());
			client.reReadMxProperty();
			assertTrue(client.isSshEnabled("127.0.0.1"));
		} finally {
			client.removeHostKey("127.0.0.1");
			port(node.port());
		}
		assertTrue(client.isSshEnabled("127.0.0.1"));
		// Host keys are written to var/ssh/known_hosts, one line per host starting with its name.
		assertTrue(Files.readString(home.resolve("var/ssh/known_hosts")).startsWith("127.0.0.1 "));
	}

	@Test
	void cachesPasswordsUntilTheyExpire() throws Exception {
		// encodePW gives a new key on each call, even for the same password. getPW leaves the
		// entry in place, while getPWEx is expected to remove it, so the following getPW gives an
		// empty string.
		String k = client.encodePW("pw");
		assertNotEquals(k, client.encodePW("pw"));
		assertEquals("pw", client.getPW(k));
		assertEquals("pw", client.getPWEx(k));
		assertEquals("", client.getPW(k));
		String k2 = client.encodePW("x");
		client.removePW(k2);
		assertEquals("", client.getPW(k2));
		String k3 = client.encodePW("y");
		// removePW(null) is expected to drop every entry, k3 included.
		client.removePW(null);
		assertEquals("", client.getPW(k3));
		String k4 = client.encodePW("z");
		Thread.sleep(1200);
		assertEquals("", client.getPW(k4));
	}

	/**
	 * Collects a tool's output lines, and completes end with "exit N" or "failed: reason". Both
	 * are thread-safe, so values set by other threads are seen by the test.
	 */
	static class Liaison implements MxTargetLiaisonIfc {
		final List<String> lines = new CopyOnWriteArrayList<>();
		final CompletableFuture<String> end = new CompletableFuture<>();

		public void toolOutput(String line) {
			lines.add(line);
		}

		public void toolExited(int exitStatus) {
			end.complete("exit " + exitStatus);
		}

		public void toolFailed(String reason) {
			end.complete("failed: " + reason);
		}

		String ended() throws Exception {
			return end.get(20, TimeUnit.SECONDS);
		}
	}

	static Liaison run(String task, String user, String command) {
		Liaison liaison = new Liaison();
		client.startJob("127.0.0.1", liaison, new MxTaskDefinition(task, command, user, "MSA", false));
		return liaison;
	}

	static void leavesTheTable(String task) throws Exception {
		// Retries every 50 ms, up to 100 times, until killJob throws MxInvalidJobIDException,
		// meaning the task has left the table. It is called only after the task has ended.
		for (int i = 0; i < 100; i++, Thread.sleep(50))
			try {
				client.killJob(task);
			} catch (MxInvalidJobIDException e) {
				return;
			}
		fail(task + " is still in the table");
	}

	@Test
	void runsAToolOverSshReportingOutputAndExitStatus() throws Exception {
		// Registering first lets alice log in with the key.
		client.serverRegister("127.0.0.1", "alice", "secret", false);
		Liaison ok = run("t1", "alice", "echo one; echo two");
		assertEquals("exit 0", ok.ended());
		assertEquals(List.of("one", "two"), ok.lines);
		leavesTheTable("t1");
		// Standard error yields no output lines; only exit status 3 is reported.
		Liaison bad = run("t2", "alice", "echo err >&2; exit 3");
		assertEquals("exit 3", bad.ended());
		assertEquals(List.of(), bad.lines);
		// bob cannot log in on the node, so the job is expected to report a failure.
		assertTrue(run("t3", "bob", "true").ended().startsWith("failed: "));
		leavesTheTable("t3");
		assertThrows(MxInvalidJobIDException.class, () -> client.killJob("unknown"));
	}

	@Test
	void runsABypassUsersMsaToolHereInTheCapturedEnvironment() throws Exception {
		// The bypass user, matched here in capitals, runs the tool locally in the captured
		// environment, so the command never reaches the node.
		Liaison local = run("t4", "MXBYPASS", "echo $HOME; echo $PATH");
		assertEquals("exit 0", local.ended());
		assertEquals(List.of(System.getenv("HOME"), System.getenv("PATH") + ":/opt/mx/bin"), local.lines);
		assertFalse(node.commands().contains("echo $HOME; echo $PATH"));
	}

	@Test
	void killJobStopsALongToolOverSshAndHere() throws Exception {
		client.serverRegister("127.0.0.1", "alice", "secret", false);
		for (String user : new String[]{"alice", "mxbypass"}) {
			// For each user, sleep 30 is killed after one second, so the liaison gets "failed:
			// killed" and the late echo never arrives.
			Liaison liaison = run("long", user, "sleep 30; echo late");
			Thread.sleep(1000);
			client.killJob("long");
			assertEquals("failed: killed", liaison.ended());
			assertEquals(List.of(), liaison.lines);
			leavesTheTable("long");
		}
	}
}
