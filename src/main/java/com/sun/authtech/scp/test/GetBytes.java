/*
 * Command-line check for SCPClient.get. It reads -config, -uname, -pw and -file options, fetches
 * the named remote file into memory and prints it as text. Any error, including a missing -file,
 * is printed as a stack trace, and the program still ends normally.
 */
package com.sun.authtech.scp.test;

import com.sun.authtech.scp.SCPClient;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class GetBytes
{

    private GetBytes() {
    }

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
                        // The option's value is the next argument, and i moves past it; an option
                        // given last makes args[++i] throw, which lands in the catch below.
                        String propsFile = args[++i];

                        if (propsFile != null && propsFile.length() > 0) {
                            // A later -config replaces the properties of an earlier one rather
                            // than merging with them.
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
                // The server host has to come from the -config file, since this constructor sets
                // none itself.
                SCPClient client = new SCPClient(props);

                if (username != null && username.length() > 0) {
                    client.setUsername(username);
                }

                if (password != null && password.length() > 0) {
                    client.setPassword(password);
                }

                ByteArrayOutputStream buf = new ByteArrayOutputStream();

                client.get(file, buf);
                // The fetched bytes are decoded with the platform default charset.
                System.out.println(new String(buf.toByteArray()));
            } else {
                throw new IOException("Need name of file on remote host.");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}


// End of GetBytes.java
