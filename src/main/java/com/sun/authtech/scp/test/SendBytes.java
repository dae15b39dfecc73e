/*
 * Command-line check for SCPClient.put, taking the same -config, -uname, -pw and -file options as
 * the fetch tool. It builds a short two-line text in memory and uploads it, with the default 0644
 * mode, to the path given by -file. Errors, including a missing -file, are printed as stack
 * traces, and the program still ends normally.
 */
package com.sun.authtech.scp.test;

import com.sun.authtech.scp.SCPClient;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Properties;

public class SendBytes
{
    private SendBytes() {}

    public static void main(String[] args) {
        try {
            // Without -config, SCPClient gets only its own defaults.
            Properties props = new Properties();
            String username = null;
            String password = null;
            String file = null;

            for (int i = 0; i < args.length; i++) {
                if (args[i] != null && args[i].length() > 0) {
                    if (args[i].equals("-config")) {
                        // The value is the next argument, and i skips past it; an option given
                        // last makes args[++i] throw, which is caught below.
                        String propsFile = args[++i];

                        if (propsFile != null && propsFile.length() > 0) {
                            // A later -config replaces, and does not merge with, the properties of
                            // an earlier one.
                            props = new Properties();
                            try (FileInputStream in = new FileInputStream(propsFile)) {
                                props.load(in);
                            }
                        }
                    } else if (args[i].equals("-uname")) {
                        username = args[++i];
                    } else if (args[i].equals("-pw")) {
                        password = args[++i];
                    } else if (args[i].equals("-file")) {
                        file = args[++i];
                    }
                }
            }
            if (file != null && file.length() > 0) {
                // println ends each line with the platform line separator, so the uploaded bytes
                // differ between platforms.
                StringWriter wr = new StringWriter();
                PrintWriter p = new PrintWriter(wr);

                p.println("role: thereallybigrole");
                p.println("user.url: http://site.example");

                // The server host comes only from the -config file, because this constructor sets
                // none.
                SCPClient client = new SCPClient(props);

                if (username != null && username.length() > 0) {
                    client.setUsername(username);
                }

                if (password != null && password.length() > 0) {
                    client.setPassword(password);
                }

                // Only the last path segment of file becomes the name in the scp header.
                client.put(new ByteArrayInputStream(wr.toString().getBytes()),
                        file);
            } else {
                throw new IOException("Need name of file on remote host.");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}


// End of SendBytes.java
