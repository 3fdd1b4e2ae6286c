/*
 * Singleton behind MxSshClientIfc that prepares nodes for SSH access from this host, runs tool
 * tasks through runner threads, and caches passwords under random tokens. A static block runs once
 * per class load: it reads the password expiry, the SSH bypass flag and the bypass user list, and
 * captures this process's environment text for getEnv. serverRegister logs in by password, asks
 * the target for its OS name, and then does one of three things: it sends an AddKey command; it
 * rewrites sshd_config, shosts.equiv and ssh_known_hosts over SFTP for host-based login; or it
 * installs the public key in the user's .ssh/authorized_keys2. startJob starts a local or SSH
 * runner and files it by task ID until taskComplete removes it, and killJob calls killTask on
 * every runner still filed under an ID. The password table, random source and known-hosts verifier
 * are static fields set by the private constructor, so they are ready only after getInstance has
 * run once.
 */
package com.hp.mx.dtf.sshClient;

import com.hp.mx.core.objectmodel.MxInvalidObjectNameException;
import com.hp.mx.database.GlobalSettings;
import com.hp.mx.dtf.MxTargetLiaisonIfc;
import com.hp.mx.exceptions.MxFailedAuthenticationException;
import com.hp.mx.utilities.MxCMS;
import com.hp.mx.utilities.MxFile;
import com.hp.mx.utilities.MxGetHostName;
import com.hp.mx.utilities.MxPathProperty;
import com.hp.mx.utilities.MxUndefinedPropertyException;
import com.hp.mx.utilities.authenticate.MxAuthenticate;
import com.hp.mx.utilities.authenticate.MxKey_t;
import com.hp.mx.utilities.debug.MxTracer;
import com.sshtools.sftp.SftpFile;
import com.sshtools.sftp.SftpStatusException;
import com.sshtools.sftp.TransferCancelledException;
import com.sshtools.ssh.ChannelOpenException;
import com.sshtools.ssh.PasswordAuthentication;
import com.sshtools.ssh.SshAuthentication;
import com.sshtools.ssh.SshClient;
import com.sshtools.ssh.SshException;
import com.sshtools.ssh.SshIOException;
import com.sshtools.ssh.SshSession;
import com.sshtools.sftp.SftpClient;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class MxSshClientImpl implements MxSshClientIfc, MxSshClient_t {

    /**
     * Created once by getInstance. The private constructor also assigns the static password table,
     * random source and known-hosts verifier, so those stay null until the first getInstance call.
     */
    private static MxSshClientImpl ourSshClientImpl;
    /**
     * Appended right after the value of a PATH= line on two platforms. The leading colon is the
     * Unix path separator, so "PATH=/usr/bin" becomes "PATH=/usr/bin:/opt/mx/bin".
     */
    private static final String MX_BIN_PATH = ":/opt/mx/bin";
    /**
     * Maps a task ID to a List of the runners started for it. startJob adds through addRunner and
     * taskComplete removes, both while holding this object's lock, and an ID disappears once its
     * list is empty.
     */
    private Hashtable myActiveToolRunners;
    private static String ourNodeHostname;
    /**
     * Maps each token from encodePW to its ClearPassword. Entries leave through getPWEx or
     * removePW, or through purgeExpiredPasswd once they are older than myPasswdTimeout.
     */
    private static Hashtable myActivePasswords;
    /**
     * SecureRandom set in the constructor. Its next long starts each token, so the same password
     * yields a different token on each call.
     */
    private static Random rand;
    private static MxSshKnownHostsKeyVerification myKnownHostsVer;
    private static final MxTracer DEBUG = new MxTracer(MxSshClientImpl.class);
    /**
     * Run-as names that may run MSA or app-launch tools locally in startJob, matched without
     * regard to case. The static block builds this array once.
     */
    private static final String[] ourBypassSshUsers;
    /**
     * False only when mx_dtf_enable_ssh_bypass reads "false", in any case, after trimming. Any
     * other value, or no value, turns bypass on.
     */
    private static boolean bBypassSsh;
    /**
     * Output of the environment command, one NAME=value per line joined by \n. It is null if the
     * command could not start or ended with a nonzero exit code.
     */
    private static final String wholeEnv;
    /**
     * Milliseconds a cached password lives, read from mx_dtf_password_expire_time. The default
     * 86400000 is 24 hours, and 0 turns expiry off in purgeExpiredPasswd.
     */
    private static final int myPasswdTimeout; //seems 1 day is enough to set

    /**
     * Cached password paired with the System.currentTimeMillis time at which it was cached;
     * purgeExpiredPasswd compares that time with myPasswdTimeout.
     */
    private class ClearPassword {
        public String textPasswd;
        public long timeStamp;

        public ClearPassword(String pw, long time) {
            textPasswd = new String(pw);
            timeStamp = time;
        }
    }

    static {
        // Initialize configuration settings
        try {
            // A missing property here is only logged, so class loading goes on and the settings
            // below still get their defaults.
            MxSshClientUtils.init();
        } catch (MxUndefinedPropertyException e) {
            DEBUG.exception(e);
        }
        try {
            // Canonical local name, returned by getCmsHostname and written into remote
            // shosts.equiv and ssh_known_hosts entries. If the lookup fails, "localhost" is used
            // instead.
            ourNodeHostname = InetAddress.getLocalHost().getCanonicalHostName();
        } catch (UnknownHostException e) {
            ourNodeHostname = "localhost"; //fall back to self-reference
        }
        myPasswdTimeout = GlobalSettings.getPropertyAsInt(
                "mx_dtf_password_expire_time",
                86400000);
        String tmpSshStr = GlobalSettings.getProperty("mx_dtf_enable_ssh_bypass",
                "true").trim();
        if (tmpSshStr.equalsIgnoreCase("false"))
            bBypassSsh = false;
        else
            bBypassSsh = true;
      DEBUG.finest("SSH bypass is:" + bBypassSsh);
        // Comma-separated list with the default "Administrator"; each entry is trimmed below
        // before use.
        String[] tmpBypassUser = GlobalSettings.getProperty("mx_dtf_ssh_bypass_user",
                "Administrator").split(",");
        String localDomain;
        // The local domain is the hostname text before the first dot, so "alpha.beta.gamma" gives
        // "alpha"; a name with no dot is taken whole.
        if (ourNodeHostname.indexOf(".") >= 0)
            localDomain = ourNodeHostname.substring(0, ourNodeHostname.indexOf("."));
        else
            localDomain = ourNodeHostname;
        String tmpSshUserStr = "";
        for (int i = 0; i < tmpBypassUser.length; i++) {
            String tmpStr = tmpBypassUser[i].trim();
            if (tmpStr.indexOf("\\") > 0) {
                // domain\str
                if (tmpStr.substring(0, tmpStr.indexOf("\\")).equalsIgnoreCase(localDomain)
                        && MxCMS.isWindows()) {
                    tmpSshUserStr += tmpStr.subSequence(tmpStr.indexOf("\\") + 1, tmpStr.length());
                    tmpSshUserStr += ",";
                }
                tmpSshUserStr += tmpStr;
                tmpSshUserStr += ",";
            } else {
                // add the local domain\str form on windows
                if (MxCMS.isWindows()) {
                    tmpSshUserStr += localDomain;
                    tmpSshUserStr += "\\";
                    tmpSshUserStr += tmpStr;
                    tmpSshUserStr += ",";
                }
                tmpSshUserStr += tmpStr;
                tmpSshUserStr += ",";
            }
        }
      DEBUG.finest("SSH bypass users are: " + tmpSshUserStr);
        // String.split drops the trailing empty piece after the last comma, so the array holds
        // just the names built above.
        ourBypassSshUsers = tmpSshUserStr.split(",");

        // capture the environment of this process
        String command = "cmd /c set";
        // The env command is used off Windows; on Windows the cmd set builtin prints the same
        // NAME=value lines.
        if (!MxCMS.isWindows())
            command = "env";
        String s = "";
        try {
            // Only standard output is read, and the process is not waited on before exitValue
            // below.
            Process p = Runtime.getRuntime().exec(command);
            DataInputStream commandResult = new DataInputStream(new BufferedInputStream(
                    p.getInputStream()));
            String line = null;
            try {
                // Each line is kept with \n appended, so the text ends with a newline whenever any
                // line was read.
                while ((line = commandResult.readLine()) != null) {
                    // Process the data in the line...
                    s += line;
                    // add the mx bin directory to PATH
                    if (line.toUpperCase().startsWith("PATH=")) {
                        // Only these two platforms get the mx bin directory added, and only to a
                        // line that starts with PATH= in any case.
                        if (MxCMS.isHPUX() || MxCMS.isLinux()) {
                            s += MX_BIN_PATH;
                        }
                    }
                    s += "\n";
                }
                // exitValue throws if the process has not yet ended; the empty catch below then
                // keeps the text read so far. A finished process with a nonzero code makes the
                // environment null.
                if (p.exitValue() != 0) {
                    // abnormal termination
                    DEBUG.error("can't get the env strings. exit code:" + p.exitValue());
                    s = null;
                }
            } catch (Exception e) {
            }
        } catch (Exception e) {
            // Reached when the command cannot be started; getEnv then returns null.
            DEBUG.error("Error Cannot Use OSEnvironment.class: " + command + ":" + e.getMessage());
            s = null;
        }
        wholeEnv = s;
        DEBUG.finest("EnvString is:\n" + wholeEnv);
    }

    /**
     * Synchronized on the class, so concurrent first calls still build only one instance, whose
     * constructor also loads keys and fetches the known-hosts verifier.
     */
    public static synchronized MxSshClientImpl getInstance() {
        final String METHOD_NAME = "getInstance";
        DEBUG.enter(METHOD_NAME);

        if (null == ourSshClientImpl)
            ourSshClientImpl = new MxSshClientImpl();

        DEBUG.exit(METHOD_NAME);
        return ourSshClientImpl;
    }

    private MxSshClientImpl() {
        final String METHOD_NAME = "MxSshClientImpl";
        DEBUG.enter(METHOD_NAME);

        myActiveToolRunners = new Hashtable();
        // This static table is reset by the constructor; because getInstance builds only one
        // instance, that happens once per class load.
        myActivePasswords = new Hashtable();
        rand = new SecureRandom();
        // Keys are loaded through MxAuthenticate before the verifier is fetched.
        initializeKeys();
        myKnownHostsVer = MxSshKnownHostsKeyVerification.getInstance();
        DEBUG.exit(METHOD_NAME);
    }

    /**
     * CMS registers with a managed server
     *
     * @param nodeName Name of the server to register with
     * @return true if the node's service successfully registered
     */
    public boolean serverRegister(String nodeName, String userName, String password,
                                  boolean bHostbased)
            throws MxSshFailedException, IOException, MxInvalidObjectNameException {
        // Returns true on success. It returns false when the key file is too long, when the AddKey
        // command reports -1, or when no password is given for a remote node. With a password it
        // opens an SSH connection, logs in, and picks one of three setups from the OS name the
        // target reports. SSH and SFTP failures become MxSshFailedException, mostly carrying the
        // node name. Without a password, only the local host can be registered.
        final String METHOD_NAME = "serverRegister";

        DEBUG.enter(METHOD_NAME);

        // get current process directory for local path
        String cmsPubKeyFileSpec = MxKey_t.SSH_PUBLIC_KEY.getFilename();
        MxFile cmsPubKeyFile = new MxFile(cmsPubKeyFileSpec);
        String cmsHostName = MxGetHostName.getHostname();
        // Remote name of the uploaded public key, built by MxSshClientUtils from this host's name
        // and the local key file name; only the user-key branch uses it.
        String rmtPubKeyFileName =
                MxSshClientUtils.getKeyFilename(cmsHostName, cmsPubKeyFile.getName());
        String rmtSshDirName = ".ssh";
        // Name under which the unmodified authorized_keys2 is kept on the target, built by
        // MxSshClientUtils.
        String rmtBackupFileName = MxSshClientUtils.getBackupFilename(
                "authorized_keys2");

        // Checked before any connection is made, so a missing key file ends the call with
        // FileNotFoundException and nothing on the target changes.
        if (cmsPubKeyFile.exists() == false) {
            IOException e = new FileNotFoundException(cmsPubKeyFileSpec);

            DEBUG.exception(e);
            DEBUG.exit(METHOD_NAME);
            throw e;
        }
        DEBUG.log("Source      file is " + cmsPubKeyFileSpec);
        DEBUG.log("Destination file is " + rmtPubKeyFileName);

        // A password means a remote setup over a fresh connection, which the finally below closes;
        // a null password goes to the local-only branch.
        if (password != null) {
            DEBUG.log("Password given so use pw authentication for ssh.");

            // 1. Connect to the specified host. Create a new ssh client and open the connection
            SshClient ssh = MxSshClientUtils.myOpenSshConnection(nodeName, userName);
            // Closed in the finally at the end of this branch, on every return and throw.
            try {

            // 2.  ssh authenticate
            PasswordAuthentication pwd = new PasswordAuthentication();

            pwd.setUsername(userName);
            pwd.setPassword(password);

            int result = 0;
            try {
                // Login errors at the protocol level are wrapped with the node name, since the
                // exception itself does not carry it.
                result = ssh.authenticate(pwd);
            } catch (SshException e) {
                DEBUG.exception(e);

                // specify the node name since client does not know
                throw new MxSshFailedException(nodeName, e);
            }
            // Any result but COMPLETE, such as a partly finished or failed login, aborts with the
            // state text from printAuthenticationProtocolState.
            if (SshAuthentication.COMPLETE != result) {
                // specify the node name since client does not know
                DEBUG.exit(METHOD_NAME);
                throw new MxSshFailedException(nodeName,
                        "password authentication failed:" +
                                MxSshClientUtils.printAuthenticationProtocolState(result));
            }
            DEBUG.log("Passed ssh client authentication.");
            // The reported OS name picks the setup. "Embedded" or "MGMTPROC_1_0" gets the inline
            // AddKey command; any other name goes through SFTP, where "WINNT" and one other name
            // change the directories and permission handling used.
            String osName = MxSshClientUtils.discoverOSName(nodeName, ssh);

            if (osName.equals("Embedded") ||
                    osName.equals("MGMTPROC_1_0")) {
                DEBUG.finest("Node Identified as MGMT ");

                // read the input file
                BufferedReader sshKeyFile = new BufferedReader
                        (new FileReader(cmsPubKeyFileSpec));
                // The key is read into memory because it is sent inline in the command text rather
                // than as a file.
                StringBuffer keyBuffer = new StringBuffer(2048);

                boolean more = true;
                int k = 0;
                // Reads at most 2048 characters. A 600-character key hits end of file at k=600,
                // which clears more. A file of 2048 or more characters stops at k=2048 before end
                // of file is seen, so more stays true and the method returns false.
                while ((more) && (k < 2048)) {
                    int ch = sshKeyFile.read();
                    if (ch == -1)
                        more = false;
                    else {
                        keyBuffer.append((char) ch);
                        k++;
                    }
                }

                DEBUG.log("File Size=" + k);
                sshKeyFile.close();

                if (more) {
                    // file too big!
                    ssh.disconnect();
                    // The finally below calls disconnect again on this return.
                    return false;
                }

                SshSession session = null;
                int retVal = -1;
                // The key text follows Key= exactly as read, including any trailing newline from
                // the file.
                String cmdLine =
                        "class=\"AddKey\"  Key=" +
                                keyBuffer.toString();
                // One session channel carries the single AddKey command; failures while opening it
                // are wrapped with the node name.
                try {
                    session = ssh.openSessionChannel();
                } catch (SshException e) {
                    throw new MxSshFailedException(nodeName, e);
                } catch (ChannelOpenException e) {
                    throw new MxSshFailedException(nodeName, e);
                }
                try {
                    // executeSshCommand yields -1 for an error; any other value counts as success.
                    retVal = MxSshClientUtils.executeSshCommand(session, cmdLine);
                } catch (SshException e) {
                    throw new MxSshFailedException(e.getLocalizedMessage());
                }
                DEBUG.finest(cmdLine);
                ssh.disconnect();
                DEBUG.exit(METHOD_NAME);
                if (retVal == -1) // -1 is error
                    return false;
                else
                    return true;

            } else {
                DEBUG.log("Continuing to SFTP ");
                // 3.  sftp to get autorized_keys file
                SftpClient ftp = null;
                try {
                    // SFTP runs over the same authenticated connection, so no second login is
                    // needed.
                    ftp = new SftpClient(ssh);
                } catch (SshException e) {
                    // specify the node name
                    throw new MxSshFailedException(nodeName, e);
                } catch (SftpStatusException e) {
                    throw new MxSshFailedException(nodeName, e);
                } catch (ChannelOpenException e) {
                    throw new MxSshFailedException(nodeName, e);
                }

                // Stays empty unless sshd_config was found on a target other than WINNT. It is
                // used only when sshd must be signalled.
                String SshdPid = "";
                if (ftp == null)
                    throw new MxSshFailedException("failed to open sftpconnection");

                // regular ssh user key authentication
                // enable host based authentication
                if (bHostbased) {
                    DEBUG.finest("config hostbased authentication");
                    // Set only when a HostbasedAuthentication line had to change. It decides both
                    // the upload of the new sshd_config and the sshd signal at the end.
                    boolean bRestartSshd = false;
                    SftpFile[] dirList;
                    // The remote sshd directory depends on the OS name: /etc for WINNT,
                    // /opt/ssh/etc for one other name, and /etc/ssh otherwise. The listing taken
                    // here is searched three times below, for sshd_config, shosts.equiv and
                    // ssh_known_hosts.
                    try {
                        //config for hostbased authentication
                        if (osName.equals("WINNT")) {
                            DEBUG.finest("Target OS is Windows");
                            ftp.cd("/etc");

                        } else if (osName.equals("HPUX")) {
                            DEBUG.finest("Target OS is HP UX");
                            ftp.cd("/opt/ssh/etc");
                        } else {
                            DEBUG.finest("Target OS is Linux");
                            ftp.cd("/etc/ssh");
                        }
                        // get listing
                        dirList = ftp.ls();
                    } catch (SshException e) {
                        // specify the node name
                        throw new MxSshFailedException(nodeName, e);
                    } catch (SftpStatusException e) {
                        throw new MxSshFailedException(nodeName, e);
                    }
                    // iteratively find the right directory
                    boolean foundFile = false;
                    int i;

                    //after find sshd conf dir, make tmp dir for config
                    File cmsSshDirBase = MxPathProperty.getExpandedPath("SSHTMP");
                    MxFile cmsSshDir = new MxFile(cmsSshDirBase, nodeName);
                    String cmsSshDirName = cmsSshDir.getCanonicalPath();
                    cmsSshDir.mkdirs();
                    MxSshClientUtils.localSshFilePerm(cmsSshDir, false);

                    try {
                        // A local folder that cannot be entered aborts the call with a message
                        // that names it.
                        ftp.lcd(cmsSshDirName);
                    } catch (SftpStatusException e) {
                        throw new MxSshFailedException(
                                "SFTP Cannot cd to local directory. Check file permission for: " +
                                        cmsSshDirName + ":" + e.getMessage());
                    }
                    DEBUG.finest("created dir on server : " + cmsSshDirName);

                    SftpFile sFile;
                    // Linear search of the listing; a match means a file of exactly that name
                    // exists in the remote directory.
                    for (i = 0; i < dirList.length; i++) {
                        sFile = dirList[i];
                        String lsFileName = sFile.getFilename();
                        DEBUG.log(lsFileName);
                        if ("sshd_config".equals(lsFileName)) {
                            foundFile = true;
                            break;
                        }
                    }

                    // Without sshd_config the call only logs an error and leaves bRestartSshd
                    // false, but it still sets up shosts.equiv and ssh_known_hosts.
                    if (foundFile) {
                        DEBUG.finest("sshd_config file exists on the remote node.");

                        String SshdConfigBackupFileName = "sshd_config" + ".orig";
                        String pidfile = "/var/run/sshd.pid";

                        MxFile cmsSshdConfigFileBackup =
                                new MxFile(cmsSshDir, SshdConfigBackupFileName);
                        // The old local copy is removed first so the download starts from no file.
                        if (cmsSshdConfigFileBackup.exists())
                            cmsSshdConfigFileBackup.delete();

                        try {
                            // The remote sshd_config is saved locally as sshd_config.orig. That
                            // copy is the input for the rewrite and is uploaded later as the
                            // remote backup.
                            ftp.get("sshd_config", SshdConfigBackupFileName);
                        } catch (TransferCancelledException ex) {
                            throw new MxSshFailedException("Sftp operation to config the node:" +
                                    nodeName + " was cancelled. Check the network connection.");
                        } catch (SshException ex) {
                            throw new MxSshFailedException(nodeName, ex);
                        } catch (SftpStatusException ex) {
                            throw new MxSshFailedException(nodeName, ex);
                        } catch (FileNotFoundException ex) {
                            throw new MxSshFailedException(nodeName, ex);
                        }
                        DEBUG.finest("retrieved a copy of sshd_config file to:" +
                                SshdConfigBackupFileName);

                        // The rewritten output file gets its local permissions from
                        // MxSshClientUtils before it is written.
                        MxFile cmsSshdConfigFile =
                                new MxFile(cmsSshDir, "sshd_config");
                        MxSshClientUtils.localSshFilePerm(cmsSshdConfigFile, true);

                        DEBUG.finest("parse and modify the option for hostbased authentication");
                        //HostbasedAuthentication yes
                        BufferedReader in = new BufferedReader(new FileReader(cmsSshdConfigFileBackup));
                        BufferedWriter out = new BufferedWriter(new FileWriter(cmsSshdConfigFile));
                        String line = in.readLine();
                        while (line != null) {
                            // Any line containing HostbasedAuthentication that is commented out,
                            // or that lacks " yes" in lower case, becomes "HostbasedAuthentication
                            // yes" and flags a restart. For example, "#HostbasedAuthentication no"
                            // is replaced, while "HostbasedAuthentication yes" is copied unchanged
                            // and leaves bRestartSshd as it was.
                            int index = line.indexOf("HostbasedAuthentication");
                            if (index >= 0) {
                                if (line.startsWith("#") ||
                                        (line.toLowerCase().indexOf(" yes") < 0)) {
                                    DEBUG.finest(" original sshd_config string is:" + line);
                                    out.write("HostbasedAuthentication" + " yes \n");
                                    DEBUG.finest(" new sshd_config String is:" +
                                            "HostbasedAuthentication" + " yes \n");
                                    bRestartSshd = true;
                                } else
                                    out.write(line + "\n");       //HostbasedAuthentication enabled
                            } else
                                //just copy the original sshd line
                                out.write(line + "\n");
                            // The last uncommented PidFile line wins. Its value is the text after
                            // the last blank, so "PidFile /var/run/x.pid" gives "/var/run/x.pid".
                            // Without such a line the default /var/run/sshd.pid stays.
                            index = line.indexOf("PidFile");
                            if ((!line.startsWith("#")) && (index >= 0))
                                pidfile = line.trim().replaceFirst("^.*\\s", "");

                            line = in.readLine();
                        }

                        // Closing the writer flushes the rewritten file before any upload; close
                        // errors are ignored.
                        try {
                            in.close();
                            out.close();
                        } catch (IOException e) {
                        }

                        // 2. write out the files to the server
                        if (bRestartSshd) {
                            // a. remove the remote sshd_config.orig
                            DEBUG.log("remove backup file.");
                            // Clears an older remote sshd_config.orig first. chmod makes it
                            // writable, and errors are ignored because the file may not exist.
                            try {
                                ftp.chmod(0644, SshdConfigBackupFileName);
                                ftp.rm(SshdConfigBackupFileName);
                            } catch (Exception e) {
                            }
                            DEBUG.log("put : " + "sshd_config" +
                                    " to " + SshdConfigBackupFileName);
                            // Uploads the untouched download as the remote sshd_config.orig, so
                            // the target keeps its previous configuration beside the new one.
                            try {
                                // b. put file
                                ftp.put(SshdConfigBackupFileName,
                                        SshdConfigBackupFileName);
                                ftp.chmod(0644, SshdConfigBackupFileName);
                            } catch (TransferCancelledException ex) {
                                throw new MxSshFailedException("Sftp operation to config the node:" +
                                        nodeName +
                                        " was cancelled. Check the network connection.");
                            } catch (SshException ex) {
                                throw new MxSshFailedException(nodeName, ex);
                            } catch (SftpStatusException ex) {
                                throw new MxSshFailedException(nodeName, ex);
                            } catch (FileNotFoundException ex) {
                                // add name to exception when not provided
                                throw new MxSshFailedException(SshdConfigBackupFileName, ex);
                            }

                            DEBUG.log("Remove the riginal sshd config file from the node.");

                            // The remote sshd_config is removed and replaced with the rewritten
                            // local file of the same name, then set to mode 0644.
                            try {
                                //c. remove original sshd_config file
                                ftp.chmod(0644, "sshd_config");

                                ftp.rm("sshd_config");

                                // d. put the modified sshd_config file
                                DEBUG.log("put : " + "sshd_config" +
                                        " to " + "sshd_config");
                                ftp.put("sshd_config");

                                // e. set file permission
                                ftp.chmod(0644, "sshd_config");

                            } catch (SshException ex) {
                                throw new MxSshFailedException(nodeName, ex);
                            } catch (SftpStatusException ex) {
                                throw new MxSshFailedException(nodeName, ex);
                            } catch (TransferCancelledException ex) {
                                throw new MxSshFailedException("Sftp operation to config the node:" +
                                        nodeName +
                                        " was cancelled. Check the network connection:" +
                                        ex.getMessage());
                            }
                        }
                        // A WINNT target restarts its SSH service by name. Only other targets need
                        // the sshd process ID, which is read from the pidfile path into memory.
                        if (!osName.equals("WINNT")) {
                            //get pid of sshd
                            ByteArrayOutputStream pidout = new ByteArrayOutputStream();
                            try {
                                ftp.get(pidfile, pidout);
                            } catch (TransferCancelledException ex) {
                                throw new MxSshFailedException("Sftp operation to config the node:" +
                                        nodeName +
                                        " was cancelled. Check the network connection:" +
                                        ex.getMessage());
                            } catch (SshException ex) {
                                throw new MxSshFailedException(nodeName, ex);
                            } catch (SftpStatusException ex) {
                                throw new MxSshFailedException(nodeName, ex);
                            }
                            // Holds the pid file text with any line end; mySendSighup trims it and
                            // checks that it is all digits.
                            SshdPid = pidout.toString();
                        }
                    } else {
                        // didn't find the sshd file
                        DEBUG.error("Could not find sshd_config file on the node " + nodeName);
                    }
                    //again for shosts.equiv file
                    //check for shosts.equiv file existance
                    for (foundFile = false, i = 0; i < dirList.length; i++) {
                        sFile = dirList[i];
                        String lsFileName = sFile.getFilename();
                        DEBUG.log(lsFileName);
                        if ("shosts.equiv".equals(lsFileName)) {
                            foundFile = true;
                            break;
                        }
                    }
                    //finally get this file and set permission
                    MxFile cmsShosts = new MxFile(cmsSshDir, "shosts.equiv");
                    // Local permissions are set through MxSshClientUtils before the file is
                    // written in either branch below.
                    MxSshClientUtils.localSshFilePerm(cmsShosts, true);

                    if (foundFile) {
                        DEBUG.log("get the shosts.equiv file.");
                        String ShostsBackup = "shosts.equiv" + ".orig";
                        // A stale local backup is deleted so the download writes a fresh copy.
                        MxFile cmsShostsBackup = new MxFile(cmsSshDir, ShostsBackup);
                        if (cmsShostsBackup.exists())
                            cmsShostsBackup.delete();
                        try {
                            ftp.get("shosts.equiv", ShostsBackup);
                        } catch (TransferCancelledException ex) {
                            throw new MxSshFailedException("Sftp operation to config the node:" +
                                    nodeName + " was cancelled. Check the network connection:" +
                                    ex.getMessage());
                        } catch (SshException ex) {
                            throw new MxSshFailedException(nodeName, ex);
                        } catch (SftpStatusException ex) {
                            throw new MxSshFailedException(nodeName, ex);
                        }

                        // Nothing is uploaded when the existing file already has a line containing
                        // this host's name in lower case. Otherwise the backup is copied and the
                        // lower-case name is appended on a new line. "localhost" is added too when
                        // the node being set up is this host and the file lacks that name.
                        if (cmsShostsBackup.findLinesWith(getCmsHostname().toLowerCase()).size() ==
                                0) {
                            cmsShostsBackup.copy(cmsShosts, true);
                            // add our hostname
                            FileWriter out = new FileWriter(cmsShosts, true);
                            out.write("\n" + getCmsHostname().toLowerCase());
                            if (nodeName.compareToIgnoreCase(getCmsHostname()) == 0)
                                if (cmsShostsBackup.findLinesWith("localhost").size() == 0)
                                    out.write("\nlocalhost");
                            out.close();

                            DEBUG.finest("Remove the original shost.equiv file from the node.");

                            // Uploads the unmodified shosts.equiv.orig as the remote backup. A
                            // no-such-file status from any step here, such as rm with no old
                            // backup, skips the remaining steps of this block without failing the
                            // call, and the new file is still uploaded below.
                            try {
                                ftp.chmod(0644, ShostsBackup);
                                ftp.rm(ShostsBackup);                                                           // if it exists
                                DEBUG.log("put : " + ShostsBackup + " to " + ShostsBackup);
                                ftp.put(ShostsBackup);
                                ftp.chmod(0644, ShostsBackup);
                            } catch (TransferCancelledException ex) {
                                throw new MxSshFailedException("Sftp operation to config the node:" +
                                        nodeName +
                                        " was cancelled. Check the network connection:" +
                                        ex.getMessage());
                            } catch (SshException ex) {
                                throw new MxSshFailedException(nodeName, ex);
                            } catch (SftpStatusException ex) {
                                if (ex.getStatus() != SftpStatusException.SSH_FX_NO_SUCH_FILE)
                                    throw new MxSshFailedException(nodeName, ex);
                            }
                            DEBUG.log("put : " + "shosts.equiv" +
                                    " to " + "shosts.equiv");
                            try {
                                ftp.put("shosts.equiv");
                                ftp.chmod(0644, "shosts.equiv");
                            } catch (TransferCancelledException ex) {
                                throw new MxSshFailedException("Sftp operation to config the node:" +
                                        nodeName +
                                        " was cancelled. Check the network connection:" +
                                        ex.getMessage());
                            } catch (SshException ex) {
                                throw new MxSshFailedException(nodeName, ex);
                            } catch (SftpStatusException ex) {
                                throw new MxSshFailedException(nodeName, ex);
                            }
                        }
                    } else {
                        // cp local file to server
                        FileWriter out = new FileWriter(cmsShosts);
                        // When the target has no such file, a new one holds only this host's name
                        // from getCmsHostname, in its own case.
                        out.write(getCmsHostname() + "\n");
                        out.close();

                        DEBUG.log("put : " + "shosts.equiv" +
                                " to " + "shosts.equiv");
                        try {
                            ftp.put("shosts.equiv");
                            ftp.chmod(0644, "shosts.equiv");
                        } catch (TransferCancelledException ex) {
                            throw new MxSshFailedException("Sftp operation to config the node:" +
                                    nodeName +
                                    " was cancelled. Check the network connection:" +
                                    ex.getMessage());
                        } catch (SshException ex) {
                            throw new MxSshFailedException(nodeName, ex);
                        } catch (SftpStatusException ex) {
                            throw new MxSshFailedException(nodeName, ex);
                        }
                    }
                    //again for known_host file
                    //check for ssh_known_hosts file existance
                    foundFile = false;
                    for (i = 0; i < dirList.length; i++) {
                        sFile = dirList[i];
                        String lsFileName = sFile.getFilename();
                        DEBUG.log(lsFileName);
                        if ("ssh_known_hosts".equals(lsFileName)) {
                            foundFile = true;
                            break;
                        }
                    }
                    //finally get this file and set permission
                    MxFile cmsKnownHosts = new MxFile(cmsSshDir, "ssh_known_hosts");
                    MxSshClientUtils.localSshFilePerm(cmsKnownHosts, true);
                    // A new file gets one entry: this host's name, a space, then the public key
                    // file text and a newline, giving name followed by key.
                    if (!foundFile) {
                        // cp local file to server
                        FileWriter out = new FileWriter(cmsKnownHosts);

                        out.write(getCmsHostname() + " ");


                        // The key file is copied character by character after the hostname and
                        // space.
                        FileReader in = new FileReader(cmsPubKeyFile);
                        int c = -1;
                        while ((c = in.read()) > 0)
                            out.write(c);
                        in.close();
                        out.write('\n');

                        out.close();

                        DEBUG.log("put : " + "ssh_known_hosts" +
                                " to " + "ssh_known_hosts");
                        try {
                            ftp.put("ssh_known_hosts");
                            ftp.chmod(0644, "ssh_known_hosts");
                        } catch (TransferCancelledException ex) {
                            throw new MxSshFailedException("Sftp operation to config the node:" +
                                    nodeName +
                                    " was cancelled. Check the network connection:" +
                                    ex.getMessage());
                        } catch (SshException ex) {
                            throw new MxSshFailedException(nodeName, ex);
                        } catch (SftpStatusException ex) {
                            throw new MxSshFailedException(nodeName, ex);
                        }
                    } else {
                        // set up temporary storage for the current cfg file
                        DEBUG.log("get the ssh_known_hosts file.");
                        // An existing file is downloaded as ssh_known_hosts.orig, copied into the
                        // working file, and extended with this host's lower-case name followed by
                        // the public key.
                        String knownHostsBackup = "ssh_known_hosts" + ".orig";
                        MxFile cmsknownHostsBackup = new MxFile(cmsSshDir, knownHostsBackup);
                        if (cmsknownHostsBackup.exists())
                            cmsknownHostsBackup.delete();
                        try {
                            ftp.get("ssh_known_hosts", knownHostsBackup);

                            cmsknownHostsBackup.copy(cmsKnownHosts, true);
                            // note if localhost is being configured, keep localhost too

                            FileWriter out = new FileWriter(cmsKnownHosts, true);
                            out.write(getCmsHostname().toLowerCase() + " ");
                            out.close();

                            cmsKnownHosts.append(cmsPubKeyFile);
                            // When the node being set up is this host and the old file has no
                            // localhost line, a second entry for "localhost" with the same key is
                            // added.
                            if (nodeName.compareToIgnoreCase(getCmsHostname()) == 0
                                    && cmsknownHostsBackup.findLinesWith("localhost").size() == 0) {
                                out = new FileWriter(cmsKnownHosts, true);
                                out.write("\n" + "localhost ");
                                out.close();
                                cmsKnownHosts.append(cmsPubKeyFile);
                            }
                            DEBUG.finest("Remove the original shost.equiv file from the node.");
                            // Puts the untouched download back as ssh_known_hosts.orig. A
                            // no-such-file status from any step in this try block is ignored,
                            // which skips the steps after it, and the upload below still runs.
                            ftp.chmod(0644, knownHostsBackup);

                            ftp.rm(knownHostsBackup);    // if it exists
                            DEBUG.log("put : " + knownHostsBackup + " to " + knownHostsBackup);
                            ftp.put(knownHostsBackup);
                            ftp.chmod(0644, knownHostsBackup);

                        } catch (TransferCancelledException ex) {
                            throw new MxSshFailedException("Sftp operation to config the node:" +
                                    nodeName + " was cancelled. Check the network connection:" +
                                    ex.getMessage());
                        } catch (SshException ex) {
                            throw new MxSshFailedException(nodeName, ex);
                        } catch (SftpStatusException ex) {
                            if (ex.getStatus() == SftpStatusException.SSH_FX_NO_SUCH_FILE) {
                                // safe to ignore
                            } else
                                throw new MxSshFailedException(nodeName, ex);
                        }

                        DEBUG.log("put : " + "ssh_known_hosts" +
                                " to " + "ssh_known_hosts");
                        try {
                            ftp.put("ssh_known_hosts");
                            ftp.chmod(0644, "ssh_known_hosts");
                        } catch (TransferCancelledException ex) {
                            throw new MxSshFailedException("Sftp operation to config the node:" +
                                    nodeName +
                                    " was cancelled. Check the network connection:" +
                                    ex.getMessage());
                        } catch (SshException ex) {
                            throw new MxSshFailedException(nodeName, ex);
                        } catch (SftpStatusException ex) {
                            throw new MxSshFailedException(nodeName, ex);
                        }
                    }
                    //now the files are all copied
                    // 3.  restart ssh server
                    //sshd configure file has been modified so now restart
                    //the ssh server
                    if (bRestartSshd) {
                        // sshd is signalled only when sshd_config changed, over a new session
                        // channel on the same connection. Errors are dropped because the
                        // connection can fail while sshd restarts.
                        try {
                            mySendSighup(ssh.openSessionChannel(),
                                    osName, SshdPid, nodeName);
                        } catch (Exception e) {
                            // connection to node lost during sshd restart
                        }
                    }
                    try {
                        // The local SFTP directory moves back to the base folder before the
                        // per-node folder is deleted.
                        ftp.lcd(cmsSshDirBase.getCanonicalPath());
                    } catch (IOException ex) {
                    } catch (SftpStatusException ex) {
                    }
                    DEBUG.log("Delete the temp dirctory.");
                    //4. delete the tmp directory
                    cmsSshDir.delete();
                    DEBUG.log("Done moving tmp file to orig.");
                } else {
                    // a. calculate paths
                    DEBUG.fine("Config user key authentication for user:");

                    // In the user-key branch, the SFTP start directory after login is taken as the
                    // home directory, and .ssh is built under it.
                    String currentDir = ftp.pwd();
                    String rmtSshDirSpec =
                            currentDir + "/" + rmtSshDirName;

                    DEBUG.log("ssh directory is " + rmtSshDirSpec);

                    // change permission so that file can be created inside
                    setRemoteSshFilePermission(ssh, ".ssh", osName);
                    // b. Check to see if the directory exists.  If not, mkdir.
                    try {
                        SftpFile sFile;
                        // Lists the home directory to look for .ssh; mkdir creates it only when it
                        // is absent.
                        SftpFile[] dirList = ftp.ls();                // get listing
                        boolean foundDir = false;
                        int i;

                        for (i = 0; i < dirList.length; i++) {
                            sFile = dirList[i];
                            String lsFileName = sFile.getFilename();
                            DEBUG.log(lsFileName);
                            if (".ssh".equals(lsFileName)) {
                                foundDir = true;
                                break;
                            }
                        }
                        if (!foundDir) {
                            DEBUG.log("making the ssh directory.");
                            // mkdir takes the full path built from the remote start directory.
                            ftp.mkdir(rmtSshDirSpec);
                        }
                    } catch (SshException ex) {
                        throw new MxSshFailedException(nodeName, ex);
                    } catch (SftpStatusException ex) {
                        throw new MxSshFailedException(nodeName, ex);
                    }

                    try {
                        // Permission errors here are only logged, so a directory whose mode cannot
                        // change does not stop the key upload.
                        if (MxCMS.isWindows()) {
                            setRemoteSshFilePermission(ssh, ".ssh", osName);
                        } else
                            ftp.chmod(0755, rmtSshDirSpec);
                    } catch (Exception e) {
                        DEBUG.exception(e);
                    }

                    DEBUG.log("cd to " + rmtSshDirSpec);

                    // Once inside .ssh, later bare names such as authorized_keys2 refer to files
                    // in that directory, while chmod calls still pass full paths.
                    try {
                        // now cd to the ssh directory
                        ftp.cd(rmtSshDirSpec);
                    } catch (SshException ex) {
                        throw new MxSshFailedException(nodeName, ex);
                    } catch (SftpStatusException ex) {
                        throw new MxSshFailedException(nodeName, ex);
                    }

                    DEBUG.log("rm : " + rmtPubKeyFileName);

                    // e. remove the CMS public key file d:/.ssh/id_dsa.cms1
                    try {
                        // Removes an older copy of this host's key before uploading. chmod first
                        // lets a read-only copy be removed, and an SftpStatusException, as for a
                        // missing file, is ignored.
                        ftp.chmod(0644, rmtSshDirSpec + "/" + rmtPubKeyFileName);
                        ftp.rm(rmtPubKeyFileName);
                    } catch (SshException ex) {
                        throw new MxSshFailedException(nodeName, ex);
                    } catch (SftpStatusException ex) {
                    }
                    // will error in sftp rm if the file does not already exist

                    try {
                        DEBUG.log("put : " + cmsPubKeyFileSpec + " to " + rmtPubKeyFileName);

                        // f. put cms public key file .ssh/id_key.cms1
                        ftp.put(cmsPubKeyFileSpec, rmtPubKeyFileName);

                        // Non-WINNT targets get mode 0644; WINNT targets get cacls grants through
                        // setRemoteSshFilePermission instead.
                        if (!osName.equals("WINNT")) {
                            ftp.chmod(0644, rmtSshDirSpec + "/" + rmtPubKeyFileName);
                        } else {
                            setRemoteSshFilePermission(ssh, ".ssh" + "\\" +
                                    rmtPubKeyFileName, osName);
                        }

                        DEBUG.log("ftp'd the public key file.");

                        // 3.  access authorised_keys2 file
                        // search directory for authorized_keys2

                        DEBUG.log("Search for : " + "authorized_keys2");


                        // Lists .ssh, now the remote current directory, to see whether
                        // authorized_keys2 exists.
                        SftpFile[] fileList = ftp.ls();
                        boolean foundIt = false;
                        for (int i = 0; i < fileList.length; i++) {
                            SftpFile sFile = fileList[i];
                            String lsFileName = sFile.getFilename();
                            DEBUG.log(lsFileName);
                            if ("authorized_keys2".equals(lsFileName)) {
                                foundIt = true;
                                break;
                            }
                        }
                        if (foundIt) {
                            DEBUG.log("Found existing key list file.");
                            // 4. perform get of authorized_keys2 file
                            File cmsSshDirBase = MxPathProperty.getExpandedPath("SSHTMP");
                            // Same per-node local work folder under SSHTMP as in the host-based
                            // branch; authorized_keys2 is downloaded into it.
                            MxFile cmsSshDir = new MxFile(cmsSshDirBase, nodeName);
                            String cmsSshDirName = cmsSshDir.getCanonicalPath();
                            cmsSshDir.mkdirs();
                            MxSshClientUtils.localSshFilePerm(cmsSshDir, false);
                            ftp.lcd(cmsSshDirName);
                            DEBUG.log("created dir on server : " + cmsSshDirName);

                            //before modifying it, backup this file
                            DEBUG.log("get the authentication keys file.");
                            MxFile cmsAuthKeysFile =
                                    new MxFile(cmsSshDir, "authorized_keys2");
                            if (cmsAuthKeysFile.exists())
                                cmsAuthKeysFile.delete();

                            // Downloads the current remote authorized_keys2 into the work folder
                            // under the same name.
                            ftp.get("authorized_keys2", "authorized_keys2");
                            MxSshClientUtils.localSshFilePerm(cmsAuthKeysFile, false);

                            DEBUG.log("remove backup file.");

                            // Removes the old remote backup if present; any failure is ignored,
                            // since the backup may not exist.
                            try {
                                ftp.chmod(0644, rmtSshDirSpec + "/" + rmtBackupFileName);
                                ftp.rm(rmtBackupFileName);   // if it exists
                            } catch (Exception e) {
                                // in case chmod originally failed
                            }

                            //c. put the authentication keys file
                            DEBUG.log("put : " + "authorized_keys2" +
                                    " to " + rmtBackupFileName);
                            // The unmodified download is uploaded under the backup name before the
                            // original is replaced.
                            ftp.put("authorized_keys2",
                                    rmtBackupFileName);

                            // change permission back
                            ftp.chmod(0644, rmtSshDirSpec + "/" + rmtBackupFileName);
                            setRemoteSshFilePermission(ssh, ".ssh" + "\\" +
                                    rmtBackupFileName, osName);

                            DEBUG.log("Remove the authenticated keys file from the agent.");

                            // The remote authorized_keys2 is removed before the extended copy
                            // replaces it; errors are ignored.
                            try {
                                ftp.chmod(0644,
                                        rmtSshDirSpec + "/" + "authorized_keys2");
                                ftp.rm("authorized_keys2");
                            } catch (Exception e) {
                                // in case chmod originally failed
                            }

                            // d. append our public key to the file
                            DEBUG.log("append our key to the authenticated list.");

                            // A newline goes in first, so the appended key starts on its own line
                            // even when the old file ended without one.
                            FileWriter tmpFw = new FileWriter(cmsAuthKeysFile, true);
                            tmpFw.write('\n');
                            tmpFw.close();

                            // append the public key to the authorized list
                            cmsAuthKeysFile.append(cmsPubKeyFile);

                            // put sfpt the modified authorized _keys2 back
                            DEBUG.log("put : " + "authorized_keys2" + " to " +
                                    "authorized_keys2");
                            // The extended file replaces the remote authorized_keys2 and gets mode
                            // 0644, or cacls grants on WINNT targets. Each call appends the key
                            // again without checking for an existing copy.
                            ftp.put("authorized_keys2",
                                    "authorized_keys2");

                            ftp.chmod(0644, rmtSshDirSpec + "/" + "authorized_keys2");
                            setRemoteSshFilePermission(ssh, ".ssh" + "\\" +
                                    "authorized_keys2", osName);

                            DEBUG.log("Delete the temp dirctory.");

                            //delete the tmp directory
                            cmsSshDir.delete();
                            DEBUG.log("Done moving tmp file to orig.");
                        } else {
                            // With no existing file, the public key file alone becomes the remote
                            // authorized_keys2.
                            DEBUG.log("key list file does not exist yet.");

                            //copy the public key as authorized_keys2
                            ftp.put(cmsPubKeyFileSpec, "authorized_keys2");

                            // placing that key and setting permission to valid state
                            ftp.chmod(0644,
                                    rmtSshDirSpec + "/" + "authorized_keys2");
                            setRemoteSshFilePermission(ssh, ".ssh" + "\\" +
                                    "authorized_keys2", osName);
                        }
                    } catch (TransferCancelledException ex) {
                        throw new MxSshFailedException("Sftp operation to config the node:" +
                                nodeName + " was cancelled. Check the network connection:" +
                                ex.getMessage());
                    } catch (SshException ex) {
                        throw new MxSshFailedException(nodeName, ex);
                    } catch (SftpStatusException ex) {
                        throw new MxSshFailedException(nodeName, ex);
                    }
                }
                try {
                    // Ends the SFTP session. An SshException here is ignored, and the finally
                    // closes the connection itself.
                    ftp.quit();
                } catch (SshException ex) {
                }
            }
            } finally {
                ssh.disconnect();
            }
        } else {
            // no password is given
            if (cmsHostName.equals(nodeName)) {
                DEBUG.log("No Password given but agent is local, so setup ssh files.");
                MxSshClientUtils.serverRegisterLocal(nodeName, userName, bHostbased);
            } else {
                //password is not gived and it's remote
                DEBUG.error("not password given and node is not local. Can't proceed with mxagentconfig!");
                // On any other node the assert fires only with assertions enabled. Otherwise
                // nothing is registered and the method returns false.
                assert (false);
                DEBUG.exit(METHOD_NAME);
                return false;
            }
        }
        DEBUG.exit(METHOD_NAME);
        return true;
    }

    public boolean serverUnregister(String nodeName, long time, byte[] sig)
            throws MxFailedAuthenticationException, MxSshFailedException {
        final String METHOD_NAME = "serverUnregister";

        DEBUG.enter(METHOD_NAME);
        DEBUG.exit(METHOD_NAME);

        return true;
    }

    public void addTrust(String nodeName, String userName) {
        final String METHOD_NAME = "addTrust";

        DEBUG.enter(METHOD_NAME);
        DEBUG.exit(METHOD_NAME);
        throw new UnsupportedOperationException(
                "Method addTrust() not yet implemented.");
    }

    public void removeTrust(String nodeName, String userName) {
        final String METHOD_NAME = "removeTrust";

        DEBUG.enter(METHOD_NAME);
        DEBUG.exit(METHOD_NAME);
        throw new UnsupportedOperationException(
                "Method removeTrust() not yet implemented.");
    }

    public boolean isSshEnabled(String nodeName) {
        final String METHOD_NAME = "isSshEnabled";

        DEBUG.enter(METHOD_NAME);

        boolean retVal = MxSshClientUtils.isSshEnabled(nodeName);

        DEBUG.exit(METHOD_NAME);

        return retVal;
    }

    public boolean isSshAuthenticated(String nodeName, String userName) {
        final String METHOD_NAME = "isSshAuthenticated";

        DEBUG.enter(METHOD_NAME);

        boolean retVal = MxSshClientUtils.isSshAuthenticated(nodeName, userName);

        DEBUG.exit(METHOD_NAME);

        return retVal;
    }

    public String getServerIdString(String nodeName) {
        final String METHOD_NAME = "getServerIdString";

        DEBUG.enter(METHOD_NAME);

        String serverString = MxSshClientUtils.getServerIdString(nodeName);

        DEBUG.exit(METHOD_NAME);

        return serverString;
    }

    public synchronized void startJob(String targetNode,
                                      MxTargetLiaisonIfc liaison, MxTaskDefinition task) {
        // Runs the task locally only when bypass is on, the run-as user matches a bypass name
        // case-insensitively, and the tool type is MSA in any case or the task is an app-launch
        // tool. Every other task gets an SSH runner. The runner starts before it is filed, but
        // filing happens while this lock is held, so a runner that calls taskComplete on this
        // object waits until its entry exists.
        final String METHOD_NAME = "startJob";

        DEBUG.enter(METHOD_NAME);

        // check if it is bypassed user
        boolean isBypassSshUser = false;
        // The user list is scanned only when bypass is on; with bypass off, every task goes to an
        // SSH runner.
        if (bBypassSsh) {
            for (int i = 0; i < ourBypassSshUsers.length; i++)
                if (task.getRunAsUser().equalsIgnoreCase(ourBypassSshUsers[i])) {
                    isBypassSshUser = true;
                    DEBUG.finest("match the ssh bypass user");
                    break;
                }
        }

        MxToolRunner runner;
        // run locally if it is a bypassed user and for MSA or app
        if ((task.getToolType().equalsIgnoreCase("MSA")
                || task.isAppLaunchTool()) && isBypassSshUser) {
            DEBUG.finest("Creating local tool runner.");
            runner = new MxLocalToolRunner(targetNode, task, liaison, this);
        } else {
            // the task runner will execute the tool
            DEBUG.finest("Creating the ssh tool runner.");
            runner = new MxSshToolRunner(targetNode, task, liaison, this);
        }

        DEBUG.finer("Starting the runner thread.");
        runner.start();
        addRunner(runner);
        DEBUG.exit(METHOD_NAME);
    }

    private void addRunner(MxToolRunner toolRunner) {
        // Several runners may share one task ID; the first runner for an ID creates its list.
        List allRunners =
                (List) myActiveToolRunners.get(toolRunner.getTaskID());

        if (allRunners == null) {
            allRunners = new ArrayList();
            myActiveToolRunners.put(toolRunner.getTaskID(), allRunners);
        }
        allRunners.add(toolRunner);
    }

    public synchronized void killJob(String jobID)
            throws MxInvalidJobIDException {
        final String METHOD_NAME = "killJob";

        DEBUG.enter(METHOD_NAME);

        // An ID with no runners left, whether never started or all completed, raises
        // MxInvalidJobIDException.
        List allRunners = (List) myActiveToolRunners.get(jobID);

        if (allRunners == null) {
            DEBUG.exit(METHOD_NAME);
            throw new MxInvalidJobIDException(jobID);
        }

        Iterator iter = allRunners.iterator();

        while (iter.hasNext()) {
            MxSshToolRunner runner = (MxSshToolRunner) iter.next();
            // killTask is called on every runner still listed. The list empties only as runners
            // report back through taskComplete.
            runner.killTask();
        }
        DEBUG.exit(METHOD_NAME);
    }

    public void sendEvent(int event) {
        final String METHOD_NAME = "sendEvent";

        DEBUG.enter(METHOD_NAME);
        DEBUG.exit(METHOD_NAME);
        throw new UnsupportedOperationException(
                "Method sendEvent() not yet implemented.");
    }

    synchronized void taskComplete(MxToolRunner runner) {
        final String METHOD_NAME = "taskComplete";

        DEBUG.enter(METHOD_NAME);

        // A runner that is not found, or that sits under an unknown ID, is ignored. Removing the
        // last runner drops the ID, so killJob then rejects it.
        List allRunners =
                (List) myActiveToolRunners.get(runner.getTaskID());

        if (allRunners != null) {
            allRunners.remove(runner);
            if (allRunners.size() == 0) {
                myActiveToolRunners.remove(runner.getTaskID());
            }
        }
        DEBUG.exit(METHOD_NAME);
    }

    String getCmsHostname() {
        return ourNodeHostname;
    }


    private static void initializeKeys() {
        final String METHOD_NAME = "initializeKeys";
        DEBUG.enter(METHOD_NAME);

        MxAuthenticate.setKeys();
        DEBUG.exit(METHOD_NAME);
    }

    /*
     * This method is used for caching the password in a HashTable.
     * caller will store the return string as key for retriveving the clear text later.
     */
    public synchronized String encodePW(String clearPw) {
        // The token starts as a random long in decimal. With SHA-1 available, that text plus the
        // password is hashed and rendered as 40 upper-case hex digits; without SHA-1, the bare
        // decimal number is the token. The entry is stored with the current time, and expired
        // entries are then purged.
        final String METHOD_NAME = "encodePW";
        boolean bHasAlgorithm = true;
        String d = Long.toString(rand.nextLong());

        DEBUG.enter(METHOD_NAME);

        // The timestamp taken here is the point from which purgeExpiredPasswd measures age.
        ClearPassword origPasswd = new ClearPassword(clearPw, System.currentTimeMillis());
        MessageDigest sha = null;

        try {
            sha = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            bHasAlgorithm = false;
        }
        if (bHasAlgorithm) {
            d = d + clearPw;
            byte[] hash = sha.digest(d.getBytes());

            d = "";
            for (int i = 0; i < hash.length; i++) {
                // Masking with 0xFF turns a signed byte into 0..255, so byte -1 gives "FF". Values
                // under 16 get a leading zero, so 10 becomes "0A" and each byte is always two
                // digits.
                int v = hash[i] & 0xFF;
                if (v < 16) d += "0";
                d += Integer.toString(v, 16).toUpperCase();
            }
        }

        // put replaces any entry already stored under the same token.
        myActivePasswords.put(d, origPasswd);
        purgeExpiredPasswd();
        DEBUG.exit(METHOD_NAME);

        return d;
    }

    /*
     * This method is used for retriveing the cached password from the password HashTable.
     */
    public String getPW(String encodedPw) {
        // Purges first, so an expired token returns "" just like an unknown one; a valid entry
        // stays cached for later calls.
        final String METHOD_NAME = "getPW";

        DEBUG.enter(METHOD_NAME);
        purgeExpiredPasswd();
        ClearPassword origPasswd = ((ClearPassword) myActivePasswords.get(encodedPw));

        DEBUG.exit(METHOD_NAME);
        if (origPasswd == null)
            return "";
        else
            return origPasswd.textPasswd;
    }

    /**
     * Same lookup as getPW, but the entry is removed afterwards, so a second call with the same
     * token returns "".
     */
    public String getPWEx(String encodedPw) {
        final String METHOD_NAME = "getPWEx";

        DEBUG.enter(METHOD_NAME);
        purgeExpiredPasswd();
        ClearPassword origPasswd = ((ClearPassword) myActivePasswords.get(encodedPw));
        removePW(encodedPw);

        DEBUG.exit(METHOD_NAME);
        if (origPasswd == null)
            return "";
        else
            return origPasswd.textPasswd;
    }

    public synchronized void removePW(String encodedPw) {
        final String METHOD_NAME = "removePW";
        DEBUG.enter(METHOD_NAME);

        // A null token clears every entry; otherwise only that entry goes, followed by a purge.
        if (encodedPw == null) {
            System.out.print("remove all entries");
            Enumeration keys = myActivePasswords.keys();

            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                myActivePasswords.remove(key);
            }
        } else {
            myActivePasswords.remove(encodedPw);
            purgeExpiredPasswd();
        }
        DEBUG.exit(METHOD_NAME);
    }

    /**
     * Runs under this object's lock and is called from encodePW, getPW, getPWEx and removePW.
     */
    private synchronized void purgeExpiredPasswd() {
        final String METHOD_NAME = "purgeExpiredPasswd";
        DEBUG.enter(METHOD_NAME);
        // a timeout value of 0 means never expire
        if (myPasswdTimeout != 0) {

            long now = System.currentTimeMillis();

            Enumeration keys = myActivePasswords.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                ClearPassword tmppasswd = (ClearPassword) myActivePasswords.get(key);
                // An entry expires once its age passes the timeout. Stored at time T with the
                // default 86400000, it is removed by the first purge after T + 86400000 ms.
                if (tmppasswd.timeStamp + myPasswdTimeout < now) {
                    myActivePasswords.remove(key);
                }
            }
        }
        DEBUG.exit(METHOD_NAME);
    }

    public void removeHostKey(String nodeHostname) throws IOException {
        // Allows up to four tries. Each ConcurrentModificationException from the verifier uses one
        // try, and after four such failures the method returns with the key possibly still
        // present. Any other exception, such as an IOException, leaves at once.
        int noRetry = 4;

        while (noRetry > 0) {
            try {
                MxSshKnownHostsKeyVerification hostkeys =
                        MxSshKnownHostsKeyVerification.getInstance();

                // A null or empty name clears every known host rather than a single one.
                if ((nodeHostname == null) || nodeHostname.equals(""))
                    hostkeys.clearHosts();
                else {
                    DEBUG.finest("remove " + nodeHostname + " from known_hosts file");
                    hostkeys.removeHost(nodeHostname, true);
                }
                // Success ends the loop by setting the count to zero.
                noRetry = 0;
            } catch (ConcurrentModificationException e) {
                noRetry--;
            }
        }
    }


    private void mySendSighup(SshSession ssh, String osName, String pid, String nodename)
            throws MxSshFailedException {
        // Restarts or reloads sshd on the target through the given session. On WINNT, a shell runs
        // net stop and then net start for the service, and output is read until a line holds
        // "started" after its first character or the stream ends. On other targets the pid must be
        // all digits after trimming, so "1234\n" becomes "1234", and sshd gets SIGHUP. success
        // only feeds the exit trace.
        boolean success = false;

        DEBUG.enter("restart ssh server");
        try {
            if (osName.equals("WINNT")) {
                // The vt100 pseudo terminal is requested before the shell starts; if the request
                // is refused, nothing runs and success stays false.
                if (ssh.requestPseudoTerminal("vt100", 80, 24, 0, 0)) {
                    success = ssh.startShell();
                    String cmd =
                            ("cmd /c net stop \"openssh server\" & net start \"openssh server\"\n");
                    DEBUG.finest("about to restart ssh server: " + cmd);
                    ssh.getOutputStream().write(cmd.getBytes());
                    BufferedReader in =
                            new BufferedReader(new InputStreamReader(ssh.getInputStream()));
                    String tmpStr = in.readLine();
                    while (tmpStr != null) {
                        // read the output until a line reports the service started
                        DEBUG.finest(tmpStr);
                        tmpStr = in.readLine();
                        // The first line read is only logged; the "started" check applies from the
                        // second line on.
                        if (tmpStr != null && tmpStr.toLowerCase().indexOf("started") > 0) break;
                    }
                }
            } else {

                String sshdPid = (pid == null) ? "" : pid.trim();
                // Empty or non-numeric text is rejected before it reaches the shell command,
                // raising MxSshFailedException with the node name.
                if (!sshdPid.matches("[0-9]+")) {
                    throw new MxSshFailedException(nodename,
                            "invalid sshd process id:" + sshdPid);
                }
                success = ssh.executeCommand("kill -SIGHUP " + sshdPid);
            }
        } catch (SshException e) {
            throw new MxSshFailedException(nodename, e);
        } catch (SshIOException e) {
            throw new MxSshFailedException(nodename,
                    "SshIOException:" + e.getMessage());
        } catch (IOException e) {
            throw new MxSshFailedException("can't read/write to ssh streams");
        }

        DEBUG.exit("restart ssh server:" + success);
    }

    public Hashtable listKnownHostkeys()
            throws MxSshInvalidKnownHostsfile {
        final String METHOD_NAME = "MxSshClientImpl:listKnownHostkeys()";

        DEBUG.enter(METHOD_NAME);
        // Returns a new Hashtable built from the verifier's map, so changes a caller makes to the
        // result leave the verifier's table as it is.
        Hashtable keys = new Hashtable(myKnownHostsVer.allowedHosts());

        DEBUG.exit(METHOD_NAME);
        return keys;
    }

    public String listHostKey() {
        return myKnownHostsVer.toString();
    }

    public void addHostKey(String nodeName, String nodeHostkey)
            throws MxSshFailedException, IOException {
        final String METHOD_NAME = "MxSshClientImpl:addHostKey for " + nodeName;

        DEBUG.enter(METHOD_NAME);

        // Fetches the shared verifier again through getInstance rather than using myKnownHostsVer.
        MxSshKnownHostsKeyVerification.getInstance().
                addHost(nodeName, nodeHostkey);

        DEBUG.exit(METHOD_NAME);
    }

    public String getEnv() {
        // May be null if the environment command failed in the static block.
        return wholeEnv;
    }

    public void reReadMxProperty() {
        MxSshKnownHostsKeyVerification.reReadMxProperty();
    }

    /*
     *  On a Windows node the file permissions are set with cacls;
     *  other platforms are left unchanged.
     */
    private void setRemoteSshFilePermission(SshClient ssh, String filename, String osName) {
        // Paths are relative to the login directory and use backslashes, such as
        // ".ssh\authorized_keys2". cacls with /t applies the change through subfolders, /e edits
        // the list instead of replacing it, and /g grants Administrators full control and Everyone
        // read. Failures are only logged.
        if (osName.equals("WINNT")) {
            String cmd = "cacls " + filename + " /t /e /g " + "Administrators:F Everyone:R";
            DEBUG.finest("Setting the ssh file permissions cmd:" + cmd);
            try {
                ssh.openSessionChannel().executeCommand(cmd);
            } catch (Exception e) {
                DEBUG.exception(e);
            }
        }
    }

}
