// The caller's part of this library, run from the project's root after `mvn -B verify`:
//   java -cp 'target/classes:target/lib/*' example/MxClient.java <command> <arguments>
import com.hp.mx.core.utilities.TableIndexer;
import com.hp.mx.core.utilities.wbem.MxWMIIP;
import com.hp.mx.dtf.MxTargetLiaisonIfc;
import com.hp.mx.dtf.sshClient.MxSshClientIfc;
import com.hp.mx.dtf.sshClient.MxSshClientImpl;
import com.hp.mx.dtf.sshClient.MxTaskDefinition;

import java.util.concurrent.CountDownLatch;

/**
 * Command-line driver that maps its first argument to one call on the SSH client or a utility and
 * prints the result.
 */
public class MxClient {
    public static void main(String[] args) {
        try {
            run(args);
        } catch (Throwable failure) { // a failed call may leave the library's threads running
            failure.printStackTrace();
            System.exit(1);
        }
        // Exits explicitly on success too, because a runner calls taskComplete only after its
        // liaison has reported, so its thread may still be alive here.
        System.exit(0);
    }

    static void run(String[] args) throws Exception {
        MxSshClientIfc client = MxSshClientImpl.getInstance();
        // With no arguments, the empty string reaches the default branch and prints usage; a
        // command given too few arguments throws ArrayIndexOutOfBoundsException, which main turns
        // into exit status 1.
        switch (args.length == 0 ? "" : args[0]) {
            case "register": // node user password|- hostbased
                // A dash passes a null password; the hostbased flag comes from
                // Boolean.parseBoolean, so anything other than true, in any letter case, means
                // false.
                String password = args[3].equals("-") ? null : args[3];
                System.out.println("registered: " + client.serverRegister(args[1], args[2], password,
                        Boolean.parseBoolean(args[4])));
                break;
            case "enabled": // node
                System.out.println("ssh enabled: " + client.isSshEnabled(args[1]));
                break;
            case "serverid": // node
                System.out.println("server id: " + client.getServerIdString(args[1]));
                break;
            case "authenticated": // node user
                System.out.println("key login: " + client.isSshAuthenticated(args[1], args[2]));
                break;
            case "run": // node user command tooltype
                // The count is one and both ending callbacks count down, so await returns after
                // whichever end the runner reports.
                CountDownLatch ended = new CountDownLatch(1);
                client.startJob(args[1], new MxTargetLiaisonIfc() {
                    public void toolOutput(String line) {
                        System.out.println("output: " + line);
                    }

                    public void toolExited(int exitStatus) {
                        System.out.println("exit status: " + exitStatus);
                        ended.countDown();
                    }

                    public void toolFailed(String reason) {
                        System.out.println("failed: " + reason);
                        ended.countDown();
                    }
                }, new MxTaskDefinition("example", args[3], args[2], args[4], false));
                ended.await();
                break;
            case "hosts":
                // Prints only the table's keys.
                System.out.println(client.listKnownHostkeys().keySet());
                break;
            case "addhost": // node "ssh-rsa AAAA..."
                client.addHostKey(args[1], args[2]);
                System.out.println("added: " + args[1]);
                break;
            case "removehost": // node
                client.removeHostKey(args[1]);
                System.out.println("removed: " + args[1]);
                break;
            case "nextindex": // key
                System.out.println("next index: " + TableIndexer.getNextIndex(args[1]));
                break;
            case "wmiip": // address
                System.out.println("WMI form: " + MxWMIIP.getWMIIPFormat(args[1]));
                break;
            default:
                // Unknown commands land here as well and still exit with status 0.
                System.out.println("commands: register node user password|- hostbased, enabled node, serverid node,"
                        + " authenticated node user, run node user command tooltype, hosts, addhost node key,"
                        + " removehost node, nextindex key, wmiip address");
        }
    }
}
