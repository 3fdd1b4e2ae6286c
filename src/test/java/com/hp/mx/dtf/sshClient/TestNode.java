// The managed node of the tests: an SSH server (MINA SSHD) on 127.0.0.1 with its files in a temporary folder.
package com.hp.mx.dtf.sshClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.sshd.common.config.keys.AuthorizedKeyEntry;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntryResolver;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.core.CoreModuleProperties;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * AutoCloseable, so tests stop the server with try-with-resources.
 */
final class TestNode implements AutoCloseable {
    private final Path root;
    private final String user;
    private final boolean managementProcessor;
    /**
     * Appended to from server threads by Exec.start, hence a copy-on-write list.
     */
    private final List<String> commands = new CopyOnWriteArrayList<>();
    private final SshServer server = SshServer.setUpDefaultServer();

    /** Starts the node; a management processor only records its commands and runs nothing. */
    TestNode(Path root, String user, String password, boolean managementProcessor) throws IOException {
        this.root = root;
        this.user = user;
        this.managementProcessor = managementProcessor;
        try {
            // A fresh 256-bit EC host key for each node, so two nodes on the same address show
            // different host keys.
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(256);
            server.setKeyPairProvider(KeyPairProvider.wrap(generator.generateKeyPair()));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        // Turns off Nagle's algorithm, so small packets of the exchange are sent at once.
        CoreModuleProperties.TCP_NODELAY.set(server, true);
        server.setHost("127.0.0.1");
        // Port 0 lets the system pick a free port, which port() reads after start.
        server.setPort(0);
        // Only the node's one user with its password passes.
        server.setPasswordAuthenticator((u, p, s) -> user.equals(u) && password.equals(p));
        server.setPublickeyAuthenticator(this::authorized);
        // SFTP sees root as the file system root, so paths such as .ssh/... and etc/ssh/... land
        // under it.
        server.setFileSystemFactory(new VirtualFileSystemFactory(root));
        server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        server.setCommandFactory((channel, command) -> new Exec(command));
        server.start();
    }

    int port() {
        return server.getPort();
    }

    /** The connections open now. */
    int sessions() {
        return server.getActiveSessions().size();
    }

    /** The exec requests received so far, in order. */
    List<String> commands() {
        return commands;
    }

    @Override
    public void close() throws IOException {
        server.stop(true);
    }

    /** Reads .ssh/authorized_keys2 at each attempt: keys written after the start count. */
    private boolean authorized(String u, PublicKey key, ServerSession session) {
        Path file = root.resolve(".ssh/authorized_keys2");
        // Other users, or a missing file, are refused.
        if (!user.equals(u) || !Files.isRegularFile(file)) {
            return false;
        }
        try {
            for (AuthorizedKeyEntry entry : AuthorizedKeyEntry.readAuthorizedKeys(file)) {
                try {
                    if (KeyUtils.compareKeys(key, entry.resolvePublicKey(session, PublicKeyEntryResolver.IGNORING))) {
                        return true;
                    }
                } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
                    // a line that holds no valid key: the next one may
                }
            }
        } catch (IOException e) {
            // A file that cannot be read refuses the login.
            return false;
        }
        return false;
    }

    /** One exec request: `bash -c` in the root folder, killed with its children when the channel closes. */
    private final class Exec implements Command {
        private final String command;
        private OutputStream out;
        private OutputStream err;
        private ExitCallback exit;
        /**
         * Set in start and read in destroy, which may run on another thread.
         */
        private volatile Process process;

        Exec(String command) {
            this.command = command;
        }

        @Override
        public void setInputStream(InputStream in) {
        }

        @Override
        public void setOutputStream(OutputStream out) {
            this.out = out;
        }

        @Override
        public void setErrorStream(OutputStream err) {
            this.err = err;
        }

        @Override
        public void setExitCallback(ExitCallback exit) {
            this.exit = exit;
        }

        @Override
        public void start(ChannelSession channel, Environment env) throws IOException {
            commands.add(command);
            if (!managementProcessor) {
                // Runs through bash -c in root, so shell syntax and relative paths work. A
                // management processor starts no process.
                process = new ProcessBuilder("bash", "-c", command).directory(root.toFile()).start();
                // Closing standard input gives commands that read it end of input instead of a
                // wait.
                process.getOutputStream().close();
            }
            Thread runner = new Thread(this::run, "exec");
            // A daemon, so a stuck command cannot keep the JVM alive; start returns at once.
            runner.setDaemon(true);
            runner.start();
        }

        private void run() {
            // 0 for a management processor, which runs nothing; 255 stays if the wait is
            // interrupted.
            int status = 0;
            if (process != null) {
                status = 255;
                // Standard error is copied on its own thread, so a full pipe on one stream cannot
                // block the process while the other is read.
                Thread errors = new Thread(() -> copy(process.getErrorStream(), err));
                errors.start();
                try {
                    copy(process.getInputStream(), out);
                    // Both streams are drained before the exit status is sent, so no output
                    // follows it.
                    errors.join();
                    status = process.waitFor();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // onExit is reached on every path, which ends the channel.
            exit.onExit(status);
        }

        private void copy(InputStream from, OutputStream to) {
            byte[] buffer = new byte[8192];
            try (from) {
                // Stops at end of stream, and flushes each chunk so the client sees output as it
                // comes.
                for (int n; (n = from.read(buffer)) > 0; ) {
                    to.write(buffer, 0, n);
                    to.flush();
                }
            } catch (IOException e) {
                // the channel is gone: the process is killed by destroy
            }
        }

        @Override
        public void destroy(ChannelSession channel) {
            Process p = process;
            if (p != null) {
                // Children are listed before the parent is killed, since afterwards they may no
                // longer be its descendants. For "sleep 30; echo late" this also kills the sleep.
                List<ProcessHandle> children = p.descendants().toList();
                p.destroyForcibly();
                children.forEach(ProcessHandle::destroyForcibly);
            }
        }
    }
}
