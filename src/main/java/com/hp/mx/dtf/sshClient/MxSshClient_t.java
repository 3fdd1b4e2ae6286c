package com.hp.mx.dtf.sshClient;

/**
 * The SSH client's shared constants; MxSshClientImpl uses none of them yet.
 */
public interface MxSshClient_t {
}
