/*
 * Stand-in for the console adapter of an SSH client library (com.mindbright.ssh) that no package
 * registry serves, written from this project's calls alone. SSHClient hands the remote command's
 * stdout to stdoutWriteString; as an adapter, its own body does nothing.
 */
package com.mindbright.ssh;

public class SSHConsoleAdapter {

    public void stdoutWriteString(byte[] data) {
    }
}


// End of SSHConsoleAdapter.java
