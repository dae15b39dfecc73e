/*
 * Turns the SSH client's console output into an ordinary InputStream. A console adapter installed
 * on the client writes each stdout chunk into a piped output stream, and every read is passed on
 * to the connected piped input stream. close shuts only the writing end, so bytes already buffered
 * can still be read while later console data is dropped.
 */
package com.sun.authtech.scp;

import com.mindbright.ssh.SSHClient;
import com.mindbright.ssh.SSHConsoleAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

public class SSHClientInputStream extends InputStream {

    private InputStream myInputStream = null;
    /**
     * Package-visible writing end of the pipe, fed from the console callback.
     */
    OutputStream mySSHClientOutputStream = null;

    public SSHClientInputStream(SSHClient client) throws IOException {
        client.setConsole(new SSHConsoleAdapter() {

            // A failed write closes the writing end, so a reader waiting on the pipe gets end of
            // stream instead of blocking.
            public void stdoutWriteString(byte[] data) {
                try {
                    mySSHClientOutputStream.write(data);
                } catch (IOException ex1) {
                    try {
                        mySSHClientOutputStream.close();
                    } catch (Exception ex2) {
                    }
                }
            }
        });
        // PipedInputStream buffers 1024 bytes by default; once that fills, the callback's write
        // blocks until get or put reads.
        myInputStream = new PipedInputStream();
        mySSHClientOutputStream = new PipedOutputStream((PipedInputStream) myInputStream);
    }

    public int available() throws IOException {
        return myInputStream.available();
    }

    public void close() throws IOException {
        mySSHClientOutputStream.close();
    }

    public void mark(int readlimit) {
        myInputStream.mark(readlimit);
    }

    public boolean markSupported() {
        return myInputStream.markSupported();
    }

    public int read() throws IOException {
        return myInputStream.read();
    }

    public int read(byte[] b) throws IOException {
        return myInputStream.read(b);
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return myInputStream.read(b, off, len);
    }

    public void reset() throws IOException {
        myInputStream.reset();
    }

    public long skip(long n) throws IOException {
        return myInputStream.skip(n);
    }
}


// End of SSHClientInputStream.java
