/*
 * Drives both Locker implementations from LockerFactory and checks their effects by reading the
 * files on disk directly. setUp builds a fresh folder tree with a password file and an upload
 * source, notes.txt, then starts an Apache server with the test's httpd.conf. tearDown stops the
 * server and waits for it to leave the port, so the next setUp can start it again. The WebDAV
 * tests get their Locker from webdav(), and the file locker test works in a folder inside the same
 * tree, so one removal in setUp clears everything a test left.
 */
package com.pelnono.platform.locker;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import junit.framework.TestCase;

/**
 * The lockers on this machine: WebDAVLockerImpl on Debian's Apache httpd with the configuration
 * of stubs/webdav/httpd.conf (started here on port 8004; its locker path asks for the user ann,
 * password secret), and FileLockerImpl on a folder.
 */
public class LockerTest extends TestCase
{
    private File dav;

    private File local;

    protected void setUp() throws Exception
    {
        // the tests run in 001_pelnono/target/test-run
        dav = new File("locker-dav").getAbsoluteFile();
        // Removing the whole tree first means no test sees back.txt, uploads or the file locker's
        // folders left by an earlier one.
        run(new String[] {"rm", "-rf", dav.getPath()});
        new File(dav, "files/locker").mkdirs();
        // htpasswd -c writes a new users file holding the one account that the locker path
        // accepts.
        run(new String[] {"htpasswd", "-bc", dav + "/users", "ann", "secret"});
        // The server process runs as www-data, and this ownership lets it write the uploaded files
        // into the tree.
        run(new String[] {"chown", "-R", "www-data", dav.getPath()});
        // A non-zero exit from apache2 -k start fails the setup before any test runs.
        assertEquals(0, run(apache("start")));
        local = new File(dav, "notes.txt");
        Files.write(local.toPath(), "Bring the blue folder".getBytes());
    }

    protected void tearDown() throws Exception
    {
        run(apache("stop"));
        // the server has stopped, and left the port, once its pid file is gone
        for (int i = 0; i < 100 && new File(dav, "httpd.pid").exists(); i++) {
            Thread.sleep(100);
        }
    }

    public void testAFileGoesUpAndIsListedReadMovedAndDeleted() throws Exception
    {
        Locker locker = webdav("secret");
        // The upload also creates the trip folder on the server, as the isDirectory("trip") check
        // confirms.
        assertTrue(locker.putFile("trip/notes.txt", local, null, "text/plain"));
        File stored = new File(dav, "files/locker/trip/notes.txt");
        assertEquals("Bring the blue folder", read(stored));
        assertTrue(locker.fileExists("trip/notes.txt"));
        assertTrue(locker.isDirectory("trip"));
        assertFalse(locker.isDirectory("trip/notes.txt"));
        assertEquals(Arrays.asList(new String[] {"notes.txt"}), Arrays.asList(locker.list("trip")));
        assertEquals(local.length(), locker.getLength("trip/notes.txt"));
        // Both times are cut to whole seconds before comparing, so only the second must agree.
        assertEquals(stored.lastModified() / 1000, locker.getLastModifiedTime("trip/notes.txt") / 1000);

        File back = new File(dav, "back.txt");
        assertTrue(locker.getFile("trip/notes.txt", back, null));
        assertEquals("Bring the blue folder", read(back));

        // After the move, the old path is gone on disk. The deleted file is then absent both on
        // disk and according to the locker's own fileExists.
        assertTrue(locker.moveFile("trip/notes.txt", "trip/moved.txt"));
        assertFalse(stored.exists());
        assertTrue(locker.fileExists("trip/moved.txt"));
        assertTrue(locker.deleteFile("trip/moved.txt"));
        assertFalse(new File(dav, "files/locker/trip/moved.txt").exists());
        assertFalse(locker.fileExists("trip/moved.txt"));
    }

    public void testAStreamGoesIntoANewFolderAndComesBack() throws Exception
    {
        Locker locker = webdav("secret");
        assertTrue(locker.createDirectory("photos"));
        assertTrue(new File(dav, "files/locker/photos").isDirectory());
        // The last argument, 4, is the byte length of "sand".
        assertTrue(locker.putStream("photos/beach.txt",
            new ByteArrayInputStream("sand".getBytes()), null, "text/plain", 4));
        assertEquals("sand", read(new File(dav, "files/locker/photos/beach.txt")));
        InputStream in = locker.getInputStream("photos/beach.txt");
        assertEquals("sand", new String(in.readAllBytes()));
        in.close();
    }

    public void testAWrongPasswordAndTheServersMissingAclsAreRefused() throws Exception
    {
        Locker wrong = webdav("wrong");
        // With the wrong password, both upload and download return false rather than throwing, and
        // nothing reaches the disk.
        assertFalse(wrong.putFile("notes.txt", local, null, null));
        assertFalse(new File(dav, "files/locker/notes.txt").exists());
        assertFalse(wrong.getFile("notes.txt", new File(dav, "back.txt"), null));

        // mod_dav has no WebDAV ACLs (RFC 3744)
        Locker locker = webdav("secret");
        assertTrue(locker.putFile("notes.txt", local, null, null));
        ACL acl = locker.getACL("notes.txt");
        acl.add(new ACLEntry("bob", 2));
        // setACL returns false and the ACL read back gives bob 0 permissions, so the entry added
        // locally never reaches the server.
        assertFalse(locker.setACL("notes.txt", acl));
        assertEquals(0, locker.getACL("notes.txt").getPermissions("bob"));
    }

    public void testAFileLockerKeepsRelativePathsUnderItsFolderAndAbsoluteOnesAsTheyAre()
        throws Exception
    {
        File folder = new File(dav, "folder");
        Locker locker = LockerFactory.getLocker(LockerFactory.FILE_LOCKER_IMPL);
        // The host is the folder's file: URI. Relative paths resolve under it, and a move may take
        // a file out of its subfolder to the top.
        locker.setLockerHost(folder.toURI().toString());
        assertTrue(locker.putFile("trip/notes.txt", local, null, null));
        assertEquals("Bring the blue folder", read(new File(folder, "trip/notes.txt")));
        assertEquals(Arrays.asList(new String[] {"notes.txt"}), Arrays.asList(locker.list("trip")));
        assertTrue(locker.moveFile("trip/notes.txt", "moved.txt"));
        assertTrue(new File(folder, "moved.txt").exists());
        assertTrue(locker.deleteFile("moved.txt"));
        assertFalse(locker.fileExists("moved.txt"));

        // the launch cache's host for file: URLs names no folder
        locker.setLockerHost("file://");
        File cached = new File(dav, "cache/notes.txt");
        assertTrue(locker.putFile(cached.getPath(), local, null, null));
        assertEquals("Bring the blue folder", read(cached));
    }

    private Locker webdav(String password)
    {
        Locker locker = LockerFactory.getLocker("com.pelnono.platform.locker.WebDAVLockerImpl");
        locker.setLockerHost("http://127.0.0.1:8004/locker");
        locker.authenticate("ann", password);
        return locker;
    }

    private String[] apache(String action) throws Exception
    {
        // The config path is three levels up from the working folder, and -C defines DAV_DIR so
        // httpd.conf can point at this run's folder.
        return new String[] {"apache2", "-f",
            new File("../../../stubs/webdav/httpd.conf").getCanonicalPath(), "-C",
            "Define DAV_DIR " + dav, "-k", action};
    }

    private static int run(String[] command) throws Exception
    {
        // inheritIO sends the command's output to the test's console, and the exit code is
        // returned to the caller.
        return new ProcessBuilder(command).inheritIO().start().waitFor();
    }

    private static String read(File file) throws Exception
    {
        return new String(Files.readAllBytes(file.toPath()));
    }
}
