/*
 * Stand-in for the client of an SSH client library (com.mindbright.ssh) that no package registry
 * serves, written from this project's calls alone. It hands the SSH work on to JSch: password
 * login, one exec channel a client, host keys recorded in known_hosts under the SSH home dir.
 */
package com.mindbright.ssh;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Properties;

public class SSHClient {
    private final SSHPropertyHandler myPropsHandler;
    private SSHConsoleAdapter myConsole = new SSHConsoleAdapter();
    private Session mySession = null;
    private ChannelExec myChannel = null;
    private OutputStream myStdin = null;

    public SSHClient(SSHPropertyHandler interactHandler, SSHPropertyHandler propsHandler) {
        myPropsHandler = propsHandler;
    }

    public void setConsole(SSHConsoleAdapter console) {
        myConsole = console;
    }

    /**
     * This stand-in opens no tunnels, so there are none to stop.
     */
    public void deactivateTunnels() {
    }

    /**
     * Connects, logs in with the password and starts command, then returns at once; the remote
     * stdout reaches the console as it comes. background and timeout are not read: the callers
     * pass true and 0. No thread started here keeps the JVM alive.
     */
    public void doSingleCommand(String command, boolean background, long timeout)
            throws IOException {
        Properties props = myPropsHandler.myProperties;

        try {
            JSch jsch = new JSch();

            jsch.setKnownHosts(new File(myPropsHandler.mySSHHomeDir, "known_hosts").getPath());
            mySession = jsch.getSession(props.getProperty("username"),
                    props.getProperty("server"), Integer.parseInt(props.getProperty("port", "22")));
            mySession.setPassword(props.getProperty("password"));
            // A host not yet known is recorded in known_hosts.
            mySession.setConfig("StrictHostKeyChecking", "no");
            mySession.setDaemonThread(true);
            mySession.connect();
            myChannel = (ChannelExec) mySession.openChannel("exec");
            myChannel.setCommand(command);
            myChannel.setPty("true".equals(props.getProperty("force-pty")));
            InputStream stdout = myChannel.getInputStream();

            myStdin = myChannel.getOutputStream();
            myChannel.connect();
            Thread pump = new Thread(() -> {
                byte[] buf = new byte[16384];
                int numRead = 0;

                try {
                    while ((numRead = stdout.read(buf)) >= 0) {
                        myConsole.stdoutWriteString(Arrays.copyOf(buf, numRead));
                    }
                } catch (IOException e) {
                }
            });

            pump.setDaemon(true);
            pump.start();
        } catch (JSchException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public void stdinWriteString(byte[] data) throws IOException {
        stdinWriteString(data, 0, data.length);
    }

    public void stdinWriteString(byte[] data, int off, int len) throws IOException {
        myStdin.write(data, off, len);
        myStdin.flush();
    }

    public void forcedDisconnect() {
        myChannel.disconnect();
        mySession.disconnect();
    }
}


// End of SSHClient.java
