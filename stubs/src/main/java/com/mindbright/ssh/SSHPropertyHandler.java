/*
 * Stand-in for the settings holder of an SSH client library (com.mindbright.ssh) that no package
 * registry serves, written from this project's calls alone. SSHClient reads the keys "server",
 * "port" (22 when absent), "username", "password" and "force-pty".
 */
package com.mindbright.ssh;

import java.util.Properties;

public class SSHPropertyHandler {
    final Properties myProperties;
    String mySSHHomeDir = null;

    /**
     * defaults stays unchanged: setProperty writes over it in a Properties of this handler's own.
     * The flag is not read by this stand-in.
     */
    public SSHPropertyHandler(Properties defaults, boolean flag) {
        myProperties = new Properties(defaults);
    }

    public void setSSHHomeDir(String dir) {
        mySSHHomeDir = dir;
    }

    public void setProperty(String key, String value) {
        myProperties.setProperty(key, value);
    }
}


// End of SSHPropertyHandler.java
