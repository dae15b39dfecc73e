/*
 * Presents the SSH client's stdin as an OutputStream, handing each single byte or byte range
 * straight to stdinWriteString with no buffering in between.
 */
package com.sun.authtech.scp;

import com.mindbright.ssh.SSHClient;

import java.io.IOException;
import java.io.OutputStream;

public class SSHClientOutputStream extends OutputStream {
    private SSHClient mySSHClient = null;

    public SSHClientOutputStream(SSHClient client)
    {
        mySSHClient = client;
    }

    public void write(int value) throws IOException {
       mySSHClient.stdinWriteString(new byte[] { (byte) value });
    }

    public void write(byte[] data, int off, int len) throws IOException {
       mySSHClient.stdinWriteString(data, off, len);
    }
}


// End of SSHClientOutputStream.java
