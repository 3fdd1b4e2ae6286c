package com.hp.mx.dtf.sshClient;

/**
 * The server's known-hosts file cannot be read.
 */
public class MxSshInvalidKnownHostsfile extends Exception {
}
