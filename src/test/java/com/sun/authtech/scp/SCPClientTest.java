/*
 * Checks SCPClient and the GetBytes and SendBytes programs end to end against an embedded Apache
 * SSHD server that is started once for the class on a free loopback port. Every exec request the
 * server gets becomes a ShellCommand, which runs the text through /bin/sh in the temp folder, so
 * the local scp binary answers the client's side of the protocol. Each test puts files into that
 * folder, drives the client or a program's main, then checks the disk or the captured streams. The
 * folder, the server and the properties are static and shared by all tests.
 */
package com.sun.authtech.scp;

import com.sun.authtech.scp.test.GetBytes;
import com.sun.authtech.scp.test.SendBytes;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Properties;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the programs and SCPClient against an SSH server on 127.0.0.1 whose commands run as
 * "/bin/sh -c COMMAND" in a temp folder, so that the machine's own scp answers.
 */
class SCPClientTest {
    /**
     * The only login the servers accept is this user (or the given user for the port 22 server)
     * with this password; any other password is refused.
     */
    private static final String USER = "scptester";
    private static final String PASSWORD = "s3cret";

    /**
     * Static, so one folder serves the whole class: it is the working directory of every remote
     * command and the place tests read results from.
     */
    @TempDir
    static Path ourDir;
    private static SshServer ourServer;
    /**
     * Filled in by startServer below; args writes it to a file for the programs' -config, and
     * client hands it to SCPClient.
     */
    private static Properties ourProps = new Properties();

    @BeforeAll
    static void startServer() throws IOException {
        // Port 0 lets the OS pick a free port, and getPort then gives the one actually bound.
        ourServer = startServer(0, USER);
        ourProps.setProperty("server", "127.0.0.1");
        ourProps.setProperty("port", String.valueOf(ourServer.getPort()));
    }

    @AfterAll
    static void stopServer() throws IOException {
        ourServer.stop();
    }

    private static SshServer startServer(int port, String user) throws IOException {
        SshServer server = SshServer.setUpDefaultServer();

        server.setHost("127.0.0.1");
        server.setPort(port);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((u, p, s) -> u.equals(user) && p.equals(PASSWORD));
        // Each exec request, such as the client's scp command line, becomes a shell command run in
        // ourDir.
        server.setCommandFactory((channel, command) -> new ShellCommand(command));
        server.start();
        return server;
    }

    private static SCPClient client(String password) throws IOException {
        SCPClient client = new SCPClient(ourProps);

        client.setUsername(USER);
        client.setPassword(password);
        return client;
    }

    /**
     * For example, args("-file", "hello.txt") gives {"-config", <dir>/test.properties, "-uname",
     * "scptester", "-pw", "s3cret", "-file", "hello.txt"}. The properties file is written again on
     * every call.
     */
    private static String[] args(String... more) throws IOException {
        Path config = ourDir.resolve("test.properties");

        ourProps.store(Files.newOutputStream(config), null);
        String[] base = {"-config", config.toString(), "-uname", USER, "-pw", PASSWORD};
        String[] all = new String[base.length + more.length];

        System.arraycopy(base, 0, all, 0, base.length);
        System.arraycopy(more, 0, all, base.length, more.length);
        return all;
    }

    @Test
    void getBytesPrintsTheRemoteFile() throws Exception {
        Files.writeString(ourDir.resolve("hello.txt"), "hello from the remote");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;

        // main prints to System.out, so it is swapped for a capture here and put back in finally,
        // even when main throws.
        System.setOut(new PrintStream(out, true));
        try {
            GetBytes.main(args("-file", "hello.txt"));
        } finally {
            System.setOut(stdout);
        }
        // The expected output is the file's text plus one line separator, which shows how GetBytes
        // writes the bytes it received.
        assertEquals("hello from the remote" + System.lineSeparator(), out.toString());
    }

    @Test
    void sendBytesUploadsItsTwoLines() throws Exception {
        SendBytes.main(args("-file", "sent.txt"));
        String nl = System.lineSeparator();

        assertEquals("role: thereallybigrole" + nl + "user.url: http://site.example" + nl,
                Files.readString(ourDir.resolve("sent.txt")));
        // Checks the mode the upload gave the new file.
        assertEquals("rw-r--r--", PosixFilePermissions.toString(
                Files.getPosixFilePermissions(ourDir.resolve("sent.txt"))));
    }

    @Test
    void putToAnAbsolutePathWithModeThenGetGiveBackEveryByte() throws Exception {
        byte[] data = new byte[40000];

        // The fixed seed gives the same 40000 bytes on every run.
        new Random(7).nextBytes(data);
        // available() of this stream counts only its first part.
        client(PASSWORD).put(new SequenceInputStream(new ByteArrayInputStream(data, 0, 100),
                new ByteArrayInputStream(data, 100, data.length - 100)), "0600",
                ourDir.resolve("it's.bin").toString());
        // Mode "0600" must reach the remote file as rw-------. The target path is absolute and
        // holds a quote, yet the get below still finds the file by its bare name.
        assertEquals("rw-------", PosixFilePermissions.toString(
                Files.getPosixFilePermissions(ourDir.resolve("it's.bin"))));
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        client(PASSWORD).get("it's.bin", out);
        assertArrayEquals(data, out.toByteArray());
    }

    @Test
    void getOfAFileOver2GBReadsItsData() throws Exception {
        try (RandomAccessFile big = new RandomAccessFile(ourDir.resolve("big.bin").toFile(),
                "rw")) {
            // 3L << 30 is 3221225472 bytes, which is more than Integer.MAX_VALUE (2147483647), so
            // the size the remote sends does not fit in an int.
            big.setLength(3L << 30);
        }
        // The first block of file data makes this sink throw, so the test ends without moving 3
        // GB. The message "data came" shows the get got past the size header and into the data.
        OutputStream firstBlock = new OutputStream() {
            public void write(int b) {
            }

            public void write(byte[] b, int off, int len) throws IOException {
                throw new IOException("data came");
            }
        };

        assertEquals("data came", assertThrows(IOException.class,
                () -> client(PASSWORD).get("big.bin", firstBlock)).getMessage());
    }

    @Test
    void serverNameAloneUsesPort22AndTheLocalAccount() throws Exception {
        // This server accepts only the local account name, so the get can succeed only if a client
        // given just a host name uses port 22 and that account.
        SshServer server = startServer(22, System.getProperty("user.name"));

        try {
            Files.writeString(ourDir.resolve("port22.txt"), "on port 22");
            SCPClient client = new SCPClient("127.0.0.1");
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            client.setPassword(PASSWORD);
            client.get("port22.txt", out);
            // Unlike GetBytes, get writes exactly the file's bytes, with no line separator added.
            assertEquals("on port 22", out.toString());
        } finally {
            server.stop();
        }
    }

    @Test
    void failuresComeOutAsIOExceptionsWithTheReason() throws Exception {
        // A folder that get is aimed at below, to reach the directory error.
        Files.createDirectories(ourDir.resolve("subdir"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        assertTrue(assertThrows(IOException.class, () -> client(PASSWORD).get("missing.txt", out))
                .getMessage().contains("No such file"));
        assertEquals("Remote file is a directory.", assertThrows(IOException.class,
                () -> client(PASSWORD).get("subdir", out)).getMessage());
        assertThrows(IOException.class, () -> client("wrong").get("hello.txt", out));
        // The folder nodir does not exist, so the remote scp cannot create x.txt there.
        assertTrue(assertThrows(IOException.class, () -> client(PASSWORD).put(
                new ByteArrayInputStream(new byte[1]), "nodir/x.txt")).getMessage()
                .contains("No such file"));
        Files.writeString(ourDir.resolve("once.txt"), "once");
        SCPClient used = client(PASSWORD);

        used.get("once.txt", out);
        // A used client's pipe is closed, so its second get gets nothing: an error, not an
        // empty file.
        assertThrows(EOFException.class, () -> used.get("once.txt", out));
        // Every failure above closed its session.
        for (int i = 0; i < 50 && !ourServer.getActiveSessions().isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertTrue(ourServer.getActiveSessions().isEmpty());

        PrintStream stderr = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();

        System.setErr(new PrintStream(err, true));
        try {
            // With no -file, GetBytes reports the missing name on stderr rather than throwing,
            // which the checks below depend on.
            GetBytes.main(args());
            // With no -config there is no server to reach, which is an IOException.
            GetBytes.main(new String[] {"-file", "hello.txt"});
        } finally {
            System.setErr(stderr);
        }
        // Both messages must have reached stderr, so both calls return normally.
        assertTrue(err.toString().contains("Need name of file on remote host."));
        assertTrue(err.toString().contains("java.io.IOException: host must not be null"));
    }

    /**
     * Runs the command through /bin/sh in the temp folder, its bytes passed on unaltered.
     */
    private static class ShellCommand implements Command {
        private final String myCommand;
        private InputStream myIn;
        private OutputStream myOut;
        private ExitCallback myExit;
        private Process myProcess;

        ShellCommand(String command) {
            myCommand = command;
        }

        public void setInputStream(InputStream in) {
            myIn = in;
        }

        public void setOutputStream(OutputStream out) {
            myOut = out;
        }

        public void setErrorStream(OutputStream err) {
        }

        public void setExitCallback(ExitCallback exit) {
            myExit = exit;
        }

        public void start(ChannelSession channel, Environment env) throws IOException {
            // The process starts only once the server has set the streams and the exit callback,
            // because both copy threads use them.
            myProcess = new ProcessBuilder("/bin/sh", "-c", myCommand).directory(ourDir.toFile())
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            // When the channel input ends, copy closes the process's stdin, so the remote scp sees
            // end of input.
            new Thread(() -> copy(myIn, myProcess.getOutputStream())).start();
            new Thread(() -> {
                // All stdout is copied and the channel output closed before the exit status is
                // reported, so no output can come after the exit.
                copy(myProcess.getInputStream(), myOut);
                try {
                    myExit.onExit(myProcess.waitFor());
                } catch (InterruptedException e) {
                }
            }).start();
        }

        public void destroy(ChannelSession channel) {
            // Kills the shell when the server closes the channel; the copy threads then stop when
            // their streams end or fail.
            myProcess.destroy();
        }

        private static void copy(InputStream in, OutputStream out) {
            byte[] buf = new byte[8192];
            int numRead = 0;

            // The try closes out however the loop ends, at end of input or on an I/O error, so the
            // other side always sees end of stream.
            try (out) {
                while ((numRead = in.read(buf)) >= 0) {
                    out.write(buf, 0, numRead);
                    // scp trades short messages and acknowledgements, and the process's stdin is
                    // buffered; flushing each chunk sends it at once, so neither side waits on
                    // bytes still held in a buffer.
                    out.flush();
                }
            } catch (IOException e) {
            }
        }
    }
}
