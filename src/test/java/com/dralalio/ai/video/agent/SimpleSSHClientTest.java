/*
 * Uses SimpleSSHClient against the SSH server at port 2222. One test uploads a file with a space
 * and non-ASCII characters in its name to a remote path containing spaces and an apostrophe, reads
 * it with cat, downloads it back unchanged, and removes the remote directory. It then checks that
 * the host key was recorded in known_hosts. Finally it replaces that entry with a freshly
 * generated key and expects the connection to be refused.
 */
package com.dralalio.ai.video.agent;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SimpleSSHClient as a library, against the GPU-host stand-in (stubs/gpuhost, 127.0.0.1:2222). */
class SimpleSSHClientTest {

    static SimpleSSHClient client(String host) {
        // The port and login are fixed; only the host name varies between calls.
        return new SimpleSSHClient(host, 2222, "gpuhost", "gpuhost-standin");
    }

    @Test
    void filesGoUpAndComeBackAndAHostWhoseKeyChangedIsRefused(@TempDir Path dir) throws Exception {
        // Pointing user.home at the temporary directory makes .ssh/known_hosts a new file used
        // only by this test.
        System.setProperty("user.home", dir.toString()); // this test's own known_hosts
        Path local = Files.writeString(dir.resolve("报告 1.txt"), "hello 你好\n");
        String remote = "/tmp/ssh client test/it's here.txt";

        SimpleSSHClient ssh = client("127.0.0.1");
        assertTrue(ssh.connect());
        assertTrue(ssh.uploadFile(local.toString(), remote));
        assertEquals("hello 你好", ssh.executeCommand("cat \"/tmp/ssh client test/it's here.txt\"").trim());
        assertTrue(ssh.downloadFile(remote, dir.resolve("back.txt").toString()));
        assertEquals("hello 你好\n", Files.readString(dir.resolve("back.txt")));
        ssh.executeCommand("rm -r \"/tmp/ssh client test\"");
        ssh.disconnect();
        Path knownHosts = dir.resolve(".ssh/known_hosts");
        // Entries for a non-default port are written as [host]:port, followed by the key type.
        assertTrue(Files.readString(knownHosts).startsWith("[127.0.0.1]:2222 ssh-ed25519 "));

        Path otherKey = dir.resolve("other_key");
        // ssh-keygen makes a new ed25519 key pair with no passphrase; exit code 0 means both files
        // were written.
        assertEquals(0, new ProcessBuilder("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", otherKey.toString()).start().waitFor());
        // The recorded key for [localhost]:2222 now differs from the server's, so connect must
        // return false.
        Files.writeString(knownHosts, "[localhost]:2222 " + Files.readString(dir.resolve("other_key.pub")));
        assertFalse(client("localhost").connect());
    }
}
