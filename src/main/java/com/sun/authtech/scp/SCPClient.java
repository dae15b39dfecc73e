/*
 * Copies one file to or from a remote host by running scp as a source or sink over an SSH session
 * and speaking its byte protocol on that session's stdin and stdout. A static block prepares a
 * .ssh directory under a home directory and sets default properties (user name, no pty). Each
 * constructor passes these defaults to a property handler, then builds the SSH client and a pair
 * of streams over it. get and put each start one remote scp command, trade status bytes and a C
 * header line, and move the data. Both then force a disconnect and close the input pipe, which is
 * not reopened afterwards.
 */
package com.sun.authtech.scp;

import com.mindbright.ssh.SSHClient;
import com.mindbright.ssh.SSHPropertyHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;

/*
 * Implementation of the SCP protocol (using scp programs(s) on other side)
 *
 * Small hack just to be able to pass the name of a remote file (what about
 * directories?). Note also that the implementation uses in memory streams
 * to write (always stored ASAP) and read (client reads all or nothing)
 */
public class SCPClient
{
    /**
     * Shared by both streams; each get or put runs one single command on it.
     */
    private final SSHClient mySSHClient;
    /**
     * Feeds the remote command's stdin; status bytes, header lines and file data all go through
     * it.
     */
    private final OutputStream myOutputStream;
    /**
     * Reads the remote command's stdout through a pipe filled by the console callback that
     * SSHClientInputStream installs.
     */
    private final InputStream myInputStream;
    /**
     * Passed to SSHClient as both of its arguments; setUsername and setPassword change it after
     * construction.
     */
    private final SSHPropertyHandler mySSHPropsHandler;

    private static final String SSH_HOME_DIR_NAME = ".ssh";
    private static File ourSSHHomeDir = null;
    /**
     * Defaults for every instance: the String constructor passes this object directly, while the
     * Properties constructor passes a merged copy.
     */
    private static Properties ourSSHProperties = null;

    static {
        // Takes the first non-null of user.home, user.dir and java.home as the parent of the .ssh
        // directory.
        String homeDir = System.getProperty("user.home");
        if (homeDir == null) {
            homeDir = System.getProperty("user.dir");
            if (homeDir == null) {
                homeDir = System.getProperty("java.home");
            }
        }
        ourSSHHomeDir = new File(homeDir, SSH_HOME_DIR_NAME);
        // A missing .ssh directory is created without a known_hosts file in this pass. An existing
        // directory gets an empty known_hosts, which createNewFile leaves alone if one is already
        // there. Failures here are ignored.
        if (!ourSSHHomeDir.exists()) {
            ourSSHHomeDir.mkdirs();
        } else if (ourSSHHomeDir.isDirectory()) {
            try {
                File knownHosts = new File(ourSSHHomeDir, "known_hosts");

                knownHosts.createNewFile();
            } catch (Throwable e) {
            }
        }
        ourSSHProperties = new Properties();
        try {
            // user.name falls back to an empty string; if the lookup throws, no username default
            // is set.
            ourSSHProperties.put("username", System.getProperty("user.name",
                    ""));
        } catch (Throwable e) {
        }
        ourSSHProperties.put("force-pty", "false");
    }

    public SCPClient(String server) throws IOException {
        mySSHPropsHandler = new SSHPropertyHandler(
                ourSSHProperties, true);
        mySSHPropsHandler.setSSHHomeDir(ourSSHHomeDir.toString());
        mySSHPropsHandler.setProperty("server", server);
        mySSHClient = new SSHClient(mySSHPropsHandler, mySSHPropsHandler);
        // Both streams are built before any command runs, because the input stream registers the
        // console callback that receives remote stdout.
        myOutputStream = new SSHClientOutputStream(mySSHClient);
        myInputStream = new SSHClientInputStream(mySSHClient);
        mySSHClient.deactivateTunnels();
    }

    /**
     * Defaults are copied first and then the caller's properties, so caller keys win; for example,
     * a username in props replaces the system user name. No server is set here, so it has to come
     * from props.
     */
    public SCPClient(Properties props) throws IOException {

        Properties allProps = new Properties();
        copyProps(ourSSHProperties, allProps);
        copyProps(props, allProps);
        mySSHPropsHandler = new SSHPropertyHandler(allProps, true);
        mySSHPropsHandler.setSSHHomeDir(ourSSHHomeDir.toString());
        mySSHClient = new SSHClient(mySSHPropsHandler, mySSHPropsHandler);
        myOutputStream = new SSHClientOutputStream(mySSHClient);
        myInputStream = new SSHClientInputStream(mySSHClient);
        mySSHClient.deactivateTunnels();
    }

    /**
     * propertyNames also yields keys from src's defaults chain; each one overwrites an equal key
     * in trg.
     */
    private static void copyProps(Properties src, Properties trg) {
        Enumeration e = src.propertyNames();

        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            trg.setProperty(key, src.getProperty(key));
        }
    }

    /**
     * Returns the text between the first and second space of a C header, so "C0644 12 a.txt" gives
     * "12". With fewer than two spaces it reports the error to the remote side before throwing.
     */
    private String extractFileSize(String cmd)
            throws IOException {
        int firstSpaceIdx = cmd.indexOf(' ');
        int secondSpaceIdx = cmd.indexOf(' ', firstSpaceIdx + 1);

        if (firstSpaceIdx != -1 && secondSpaceIdx != -1) {
            return cmd.substring(firstSpaceIdx + 1, secondSpaceIdx);
        } else {
            writeError("Syntax error in cmd");
            throw new IOException("Syntax error in cmd");
        }
    }

    /**
     * A null or empty name does nothing. The order is: start remote scp in source mode, read one
     * file, then, also when the read fails, disconnect and close the pipe.
     */
    public void get(String remFile, OutputStream out) throws IOException {
        if (remFile != null && remFile.length() > 0) {
            // The quoted name reaches the remote shell as one argument even when it holds spaces
            // or shell characters.
            mySSHClient.doSingleCommand("scp -f -r " + shellQuote(remFile),
                    true, 0);
            try {
                readRemoteFile(out);
            } finally {
                // Runs on success and on failure; after the pipe's writing end is closed, further
                // remote output is dropped by the console callback.
                mySSHClient.forcedDisconnect();
                myInputStream.close();
            }
        }
    }

    /**
     * Uploads with mode 0644.
     */
    public void put(InputStream toSend, String remFile) throws IOException {
        put(toSend, "0644", remFile);
    }

    /**
     * Each step waits for a zero status byte from the remote: after start, after the header and
     * after the data. A single zero byte marks the end of the data. The session is closed on
     * every path.
     */
    public void put(InputStream toSend, String mode, String remFile)
            throws IOException {
        mySSHClient.doSingleCommand("scp -t -r " + shellQuote(remFile),
                true, 0);
        try {
            readResponse("After starting remote scp");
            // The whole stream is held in memory, so available() is its byte count.
            toSend = new ByteArrayInputStream(toSend.readAllBytes());
            // The header is C<mode> <size> <name>, where name is the part after the last '/'. For
            // example, remFile "dir/a.txt" holding 12 bytes gives "C0644 12 a.txt\n", encoded in
            // the platform default charset.
            myOutputStream.write(("C" + mode + " " + toSend.available() + " " +
                    remFile.substring(remFile.lastIndexOf('/') + 1) + "\n").getBytes());
            readResponse("After sending filedata");
            byte[] buf = new byte[4096];
            int numRead = 0;

            // A ByteArrayInputStream returns -1 at its end, which stops the loop.
            while ((numRead = toSend.read(buf)) > 0) {
                myOutputStream.write(buf, 0, numRead);
            }
            myOutputStream.write(0);
            readResponse("After writing file");
        } finally {
            mySSHClient.forcedDisconnect();
            myInputStream.close();
        }
    }

    /**
     * Copies exactly fileSize bytes to out in chunks of at most 16384, so the status byte after
     * the data stays in the pipe; 20000 bytes are read as 16384 then 3616. out is closed on every
     * path, also for a zero-length file.
     */
    private void readFully(OutputStream out, long fileSize) throws IOException {
        int blockSize = 16384;
        byte[] buf = new byte[blockSize];

        try {
            long numRead = 0;
            int toRead = 0;

            while (numRead < fileSize) {
                toRead = buf.length;
                if (fileSize - numRead < toRead) {
                    toRead = (int) (fileSize - numRead);
                }
                int bytesRead = myInputStream.read(buf, 0, toRead);

                if (bytesRead == -1) {
                    throw new EOFException("Premature EOF.");
                }
                numRead += bytesRead;
                out.write(buf, 0, bytesRead);
            }
        } finally {
            out.close();
        }
    }

    /**
     * The first zero byte tells the remote source to begin, and it answers with one command line.
     * For C the header is acknowledged, the data read, the trailing status checked and
     * acknowledged again. For E only an acknowledgement is sent, so out gets nothing and is not
     * closed.
     */
    private void readRemoteFile(OutputStream out) throws IOException {
        try {
            myOutputStream.write(0);
            String cmd = readString();

            switch (cmd.charAt(0)) {
                case 'T':
                    throw new IOException("(T)ime not supported: " + cmd);

                case 'C':
                    myOutputStream.write(0);
                    readFully(out, Long.parseLong(extractFileSize(cmd)));
                    readResponse("After reading file");
                    myOutputStream.write(0);

                    break;

                case 'D':
                    throw new IOException("Remote file is a directory.");

                case 'E':
                    myOutputStream.write(0);

                    break;

                default:
                    writeError("Unexpected cmd: " + cmd);
                    throw new IOException("Unexpected cmd: " + cmd);
            }
        } catch (EOFException e) {
            // The remote ended before a whole file came: the caller must not take it as read.
            throw e;
        }
    }

    /**
     * A status of 0 means success and -1 means end of stream. Any other value is followed by a
     * message line, which becomes the exception text.
     */
    private void readResponse(String context) throws IOException {
        int firstByte = myInputStream.read();

        if (firstByte == -1) {
            throw new EOFException("Error " + context +
                    ": premature EOF");
        } else if (firstByte != 0) {
            throw new IOException("Error " + context + ": " +
                    readString());
        }
    }

    /**
     * Reads bytes up to a newline, which is dropped, and decodes them with the platform default
     * charset; end of stream before the newline throws. An empty line is rejected, and a line
     * starting with byte 1 or 2 becomes an exception carrying the rest of the line.
     */
    private String readString() throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int ch = 0;

        while (((ch = myInputStream.read()) != '\n') && (ch >= 0)) {
            buf.write(ch);
        }
        if (ch == -1) {
            throw new EOFException("Premature end-of-file.");
        }
        byte[] data = buf.toByteArray();

        if (data.length == 0 || data[0] == '\n') {
            throw new IOException("Unexpected new-line.");
        } else if ((data[0] == 2) || (data[0] == 1)) {
            // An error message (see scp.c in OpenSSH sources for more
            // possible responses)
            throw new IOException(new String(data, 1, data.length - 1));
        } else {
            return new String(data);
        }
    }

    public void setPassword(String passwd) {
       mySSHPropsHandler.setProperty("password", passwd);
    }

    public void setUsername(String usrname) {
       mySSHPropsHandler.setProperty("username", usrname);
    }

    /**
     * Wraps arg in single quotes and writes each quote inside it as '\'' (close, escaped quote,
     * reopen), so it's becomes 'it'\''s'.
     */
    private static String shellQuote(String arg) {
        StringBuffer sb = new StringBuffer(arg.length() + 2);

        sb.append('\'');
        for (int i = 0; i < arg.length(); i++) {
            char c = arg.charAt(i);

            if (c == '\'') {
                sb.append("'\\''");
            } else {
                sb.append(c);
            }
        }
        sb.append('\'');
        return sb.toString();
    }

    /**
     * Every caller throws its own IOException right after this message is sent.
     */
    private void writeError(String err) throws IOException {
        // Byte 1 marks the message as an error to the remote side; a newline ends it.
        myOutputStream.write(1);
        myOutputStream.write((err + "\n").getBytes());
    }
}


// End of SCPClient.java
