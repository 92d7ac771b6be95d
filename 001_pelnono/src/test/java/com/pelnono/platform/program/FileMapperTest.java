/*
 * Tests FileMapper's conversion between generic path tokens (USERHOME, Music, iTunes, C_MUSIC,
 * ROOT, D_DRIVE) and concrete paths for the platform strings "windows", "mac", "linux" and "pad".
 * The test class passes itself to FileMapper.getInstanceForTest as the FileProvider, so each File
 * the mapper asks for is a FileProxy whose existence is decided by the static existingFiles list
 * rather than the real disk. Each test seeds that list to pick which candidate folders "exist",
 * sets the user home, calls genericToPlatform, genericToPlatformForWrite or platformToGeneric, and
 * compares the result. Windows results are rewritten with forward slashes before comparing, which
 * is the same form FileProxy.exists matches against.
 */
package com.pelnono.platform.program;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

/**
 * Implementing FileMapper.FileProvider lets the mapper under test route every file lookup back
 * through getFile below, which is what makes the fake file system work.
 */
public class FileMapperTest extends TestCase implements FileMapper.FileProvider {
    
    /**
     * Rebuilt in setUp for every test, so a user home set by one test never leaks into the next.
     */
    private FileMapper mapper;
    
    /**
     * User home per platform; each test passes the matching one to setPlatformUserHome before
     * converting.
     */
    private static final String MAC_USER_HOME = "/Users/sample"; //$NON-NLS-1$
    private static final String WIN_USER_HOME = "C:\\Documents and Settings\\Sample"; //$NON-NLS-1$
    private static final String LIN_USER_HOME = "/home/sample"; //$NON-NLS-1$
    /**
     * The PAD home is a plain system directory, so PAD paths below are built under /opt.
     */
    private static final String PAD_USER_HOME = "/opt"; //$NON-NLS-1$
    
    /**
     * Music folder per platform; the Windows one sits two levels under the home, under My
     * Documents, while the others sit directly under it.
     */
    private static final String MAC_MUSIC = "/Users/sample/Music"; //$NON-NLS-1$
    private static final String WIN_MUSIC = "C:\\Documents and Settings\\Sample\\My Documents\\My Music"; //$NON-NLS-1$
    private static final String LIN_MUSIC = "/home/sample/Music"; //$NON-NLS-1$
    private static final String PAD_MUSIC = "/opt/Music"; //$NON-NLS-1$
    
    /**
     * iTunes folder per platform; the LIN and PAD values equal their Music values, so on those
     * platforms the tests expect the iTunes token to land on the Music folder itself.
     */
    private static final String MAC_ITUNES = "/Users/sample/Music/iTunes/iTunes Music"; //$NON-NLS-1$
    private static final String WIN_ITUNES = "C:\\Documents and Settings\\Sample\\My Documents\\My Music\\iTunes\\iTunes Music"; //$NON-NLS-1$
    private static final String LIN_ITUNES = "/home/sample/Music"; //$NON-NLS-1$
    private static final String PAD_ITUNES = "/opt/Music"; //$NON-NLS-1$
    
    /**
     * Drive-level music folder that C_MUSIC is expected to resolve to on Windows when it exists.
     */
    private static final String WIN_C_MY_MUSIC = "C:\\My Music"; //$NON-NLS-1$

    /**
     * A path outside every mapped folder; the generic form expected for it is the ROOT token
     * followed by the path, with Windows' C: prefix stripped.
     */
    private static final String MAC_UNMAPPED_FILE = "/Arbitrary/File/Name"; //$NON-NLS-1$
    private static final String WIN_UNMAPPED_FILE = "C:\\Arbitrary\\File\\Name"; //$NON-NLS-1$
    private static final String LIN_UNMAPPED_FILE = "/Arbitrary/File/Name"; //$NON-NLS-1$
    private static final String PAD_UNMAPPED_FILE = "/Arbitrary/File/Name"; //$NON-NLS-1$
    /**
     * A path inside the user home but outside Music; the generic form is expected to be USERHOME
     * plus the remainder.
     */
    private static final String MAC_UNMAPPED_IN_USERHOME = "/Users/sample/Foo"; //$NON-NLS-1$
    private static final String WIN_UNMAPPED_IN_USERHOME = "C:\\Documents and Settings\\Sample\\Foo"; //$NON-NLS-1$
    private static final String LIN_UNMAPPED_IN_USERHOME = "/home/sample/Foo"; //$NON-NLS-1$
    private static final String PAD_UNMAPPED_IN_USERHOME = "/opt/Foo"; //$NON-NLS-1$
    /**
     * Only the Windows value uses the D: drive; on the other platforms a D_DRIVE path is expected
     * to resolve exactly like a ROOT path.
     */
    private static final String MAC_UNMAPPED_D_DRIVE = "/Arbitrary/File/Name"; //$NON-NLS-1$
    private static final String WIN_UNMAPPED_D_DRIVE = "D:\\Arbitrary\\File\\Name"; //$NON-NLS-1$
    private static final String LIN_UNMAPPED_D_DRIVE = "/Arbitrary/File/Name"; //$NON-NLS-1$
    private static final String PAD_UNMAPPED_D_DRIVE = "/Arbitrary/File/Name"; //$NON-NLS-1$
    /**
     * Seeded alone in testWriteGenericToWinDUnmapped to mark that the D: drive exists without the
     * target file existing.
     */
    private static final String WIN_D_DRIVE = "D:"; //$NON-NLS-1$
    
    /**
     * Generic tokens as the mapper is expected to produce and accept them; composite values join a
     * token and the rest with a forward slash, e.g. ROOT + "/Arbitrary/File/Name" gives
     * "ROOT/Arbitrary/File/Name".
     */
    private static final String GENERIC_USER_HOME = "USERHOME"; //$NON-NLS-1$
    private static final String GENERIC_ITUNES = "iTunes"; //$NON-NLS-1$
    private static final String GENERIC_MUSIC = "Music"; //$NON-NLS-1$
    private static final String GENERIC_C_MUSIC = "C_MUSIC"; //$NON-NLS-1$
    private static final String GENERIC_ROOT = "ROOT"; //$NON-NLS-1$
    private static final String GENERIC_UNMAPPED_FILE = GENERIC_ROOT + "/Arbitrary/File/Name"; //$NON-NLS-1$
    private static final String GENERIC_UNMAPPED_IN_USERHOME = GENERIC_USER_HOME + "/Foo"; //$NON-NLS-1$
    private static final String GENERIC_UNMAPPED_D_DRIVE = "D_DRIVE/Arbitrary/File/Name"; //$NON-NLS-1$
    
    /**
     * Paths FileProxy.exists reports as present, stored with forward slashes; only exact string
     * matches count, so seeding a child path does not make its parent exist. Static, so it is
     * replaced in setUp and cleared in tearDown to keep tests independent.
     */
    private static List existingFiles;

    /**
     * JUnit 3 style constructor; the name selects which test method this instance runs.
     */
    public FileMapperTest(String name) {
        super(name);
    }
    
    /**
     * Callback from the mapper; returning a FileProxy tied to this test makes every exists() check
     * consult existingFiles.
     */
    public File getFile(String pathname) {
        return new FileProxy(pathname, this);
    }

    /**
     * The mapper is built first and the list afterwards; the mapper is not expected to check
     * existence during construction, and each test seeds the fresh list before calling the mapper.
     */
    protected void setUp() {
        mapper = FileMapper.getInstanceForTest(this);
        existingFiles = new ArrayList();
    }

    /**
     * Nulling the static list keeps leftover seeded paths from affecting any later use of this
     * class.
     */
    protected void tearDown() {
        mapper = null;
        existingFiles = null;
    }
    
    /**
     * With the iTunes folder seeded, the iTunes token is expected to resolve to it; the backslash
     * rewrite makes the comparison independent of which separator the mapper or the JVM emits.
     */
    public void testGenericToWinITunes() {
        String correctPath = WIN_ITUNES.replace('\\', '/');
        existingFiles.add(correctPath);
        mapper.setPlatformUserHome(WIN_USER_HOME);
        String path = mapper.genericToPlatform(GENERIC_ITUNES, "windows"); //$NON-NLS-1$
        path = path.replace('\\', '/');
        assertEquals("Got the wrong absolute path", correctPath, path); //$NON-NLS-1$
    }
    
    /**
     * Only the Music folder is seeded, so the iTunes candidate is absent and the token is expected
     * to fall back to the user's Music folder.
     */
    public void testGenericToWinNoITunes() {
        String correctPath = WIN_MUSIC.replace('\\', '/');
        existingFiles.add(correctPath);
        mapper.setPlatformUserHome(WIN_USER_HOME);
        String path = mapper.genericToPlatform(GENERIC_ITUNES, "windows"); //$NON-NLS-1$
        path = path.replace('\\', '/');
        assertEquals("Got the wrong absolute path", correctPath, path); //$NON-NLS-1$
    }
    
    /**
     * Mac counterpart of the Windows iTunes case; no separator rewrite is needed since Mac paths
     * already use forward slashes.
     */
    public void testGenericToMacITunes() {
        String correctPath = MAC_ITUNES;
        existingFiles.add(correctPath);
        mapper.setPlatformUserHome(MAC_USER_HOME);
        String path = mapper.genericToPlatform(GENERIC_ITUNES, "mac"); //$NON-NLS-1$
        assertEquals("Got the wrong absolute path", correctPath, path); //$NON-NLS-1$
    }
    
    /**
     * iTunes folder absent, Music present: the Mac fallback is expected to be the Music folder.
     */
    public void testGenericToMacNoITunes() {
        String correctPath = MAC_MUSIC;
        existingFiles.add(correctPath);
        mapper.setPlatformUserHome(MAC_USER_HOME);
        String path = mapper.genericToPlatform(GENERIC_ITUNES, "mac"); //$NON-NLS-1$
        assertEquals("Got the wrong absolute path", correctPath, path); //$NON-NLS-1$
    }
    
    /**
     * Because PAD_ITUNES equals PAD_MUSIC, seeding /opt/Music satisfies both the iTunes folder and
     * the Music fallback.
     */
    public void testGenericToPadITunes() {
        String correctPath = PAD_ITUNES;
        existingFiles.add(correctPath);
        mapper.setPlatformUserHome(PAD_USER_HOME);
        String path = mapper.genericToPlatform(GENERIC_ITUNES, "pad"); //$NON-NLS-1$
        assertEquals("Got the wrong absolute path", correctPath, path); //$NON-NLS-1$
    }
    
    /**
     * Same situation as PAD: the Linux iTunes and Music values are the same path.
     */
    public void testGenericToLinuxITunes() {
        String correctPath = LIN_ITUNES;
        existingFiles.add(correctPath);
        mapper.setPlatformUserHome(LIN_USER_HOME);
        String path = mapper.genericToPlatform(GENERIC_ITUNES, "linux"); //$NON-NLS-1$
        assertEquals("Got the wrong absolute path", correctPath, path); //$NON-NLS-1$
    }
    
    /**
     * Music token with the Music folder present resolves to that folder.
     */
    public void testGenericToWinMusic() {
        String correctPath = WIN_MUSIC.replace('\\', '/');
        existingFiles.add(correctPath);
        mapper.setPlatformUserHome(WIN_USER_HOME);
        String path = mapper.genericToPlatform(GENERIC_MUSIC, "windows"); //$NON-NLS-1$
        path = path.replace('\\', '/');
        assertEquals("Got the wrong absolute path", correctPath, path); //$NON-NLS-1$
    }
    
    /**
     * Nothing is seeded, so the Music folder does not exist and the read lookup is expected to
     * fall back to the user home; the home itself is not seeded either, so the fallback must not
     * require it to exist.
     */
    public void testGenericToWinNoMusic() {
        String correctPath = WIN_USER_HOME.replace('\\', '/');
        mapper.setPlatformUserHome(WIN_USER_HOME);
        String path = mapper.genericToPlatform(GENERIC_MUSIC, "windows"); //$NON-NLS-1$
        path = path.replace('\\', '/');
        assertEquals("Got the wrong absolute path", correctPath, path); //$NON-NLS-1$
    }
    
    /**
     * Mac Music folder present: the token maps straight to it.
     */
    public void testGenericToMacMusic() {
        String correctPath = MAC_MUSIC;
        existingFiles.add(correctPath);
        mapper.setPlatformUserHome(MAC_USER_HOME);
        String path = mapper.genericToPlatform(GENERIC_MUSIC, "mac"); //$NON-NLS-1$
        assertEquals("Got the wrong absolute path", correctPath, path); //$NON-NLS-1$
    }
    
    /**
     * Mac counterpart of the missing-Music case; the expected result is the bare home.
     */
    public void testGenericToMacNoMusic() {
        String correctPath = MAC_USER_HOME;
        mapper.setPlatformUserHome(MAC_USER_HOME);
        String path = mapper.genericToPlatform(GENERIC_MUSIC, "mac"); //$NON-NLS-1$
        assertEquals("Got the wrong absolute path", correctPath, path); //$NON-NLS-1$
    }
    
    /**
     * PAD Music folder present under /opt.
     */
    public void testGenericToPadMusic() {
        String correctPath = PAD_MUSIC;
        existingFiles.add(correctPath);
        mapper.setPlatformUserHome(PAD_USER_HOME);
        String path = mapper.genericToPlatform(GENERIC_MUSIC, "pad"); //$NON-NLS-1$
        assertEquals("Got the wrong absolute path", correctPath, path); //$NON-NLS-1$
    }
    
    /**
     * Linux Music folder present.
     */
    public void testGenericToLinuxMusic() {
        String correctPath = LIN_MUSIC;
        existingFiles.add(correctPath);
        mapper.setPlatformUserHome(LIN_USER_HOME);
        String path = mapper.genericToPlatform(GENERIC_MUSIC, "linux"); //$NON-NLS-1$
        assertEquals("Got the wrong absolute path", correctPath, path); //$NON-NLS-1$
    }
    
    /**
     * With nothing seeded, Linux also falls back to the user home.
     */
    public void testGenericToLinuxNoMusic() {
        String correctPath = LIN_USER_HOME;
        mapper.setPlatformUserHome(LIN_USER_HOME);
        String path = mapper.genericToPlatform(GENERIC_MUSIC, "linux"); //$NON-NLS-1$
        assertEquals("Got the wrong absolute path", correctPath, path); //$NON-NLS-1$
    }
    
    /**
     * C_MUSIC on Windows prefers the drive-level folder when it is seeded.
     */
    public void testGenericToWinCMusic() {
        String correctPath = WIN_C_MY_MUSIC.replace('\\', '/');
        existingFiles.add(correctPath);
        mapper.setPlatformUserHome(WIN_USER_HOME);
        String path = mapper.genericToPlatform(GENERIC_C_MUSIC, "windows"); //$NON-NLS-1$
        path = path.replace('\\', '/');
        assertEquals("Got the wrong absolute path", correctPath, path); //$NON-NLS-1$
    }
    
    /**
     * Only the user's Music folder is seeded, so C_MUSIC is expected to fall back to it instead of
     * the drive-level folder.
     */
    public void testGenericToWinNoCMusic() {
        String correctPath = WIN_MUSIC.replace('\\', '/');
        existingFiles.add(correctPath);
        mapper.setPlatformUserHome(WIN_USER_HOME);
        String path = mapper.genericToPlatform(GENERIC_C_MUSIC, "windows"); //$NON-NLS-1$
        path = path.replace('\\', '/');
        assertEquals("Got the wrong absolute path", correctPath, path); //$NON-NLS-1$
    }
    
    /**
     * Outside Windows C_MUSIC has no drive-level folder and is expected to resolve to the user's
     * Music folder.
     */
    public void testGenericToMacCMusic() {
        String correctPath = MAC_MUSIC;
        existingFiles.add(correctPath);
        mapper.setPlatformUserHome(MAC_USER_HOME);
        String path = mapper.genericToPlatform(GENERIC_C_MUSIC, "mac"); //$NON-NLS-1$
        assertEquals("Got the wrong absolute path", correctPath, path); //$NON-NLS-1$
    }
    
    /**
     * PAD C_MUSIC resolves to /opt/Music.
     */
    public void testGenericToPadCMusic() {
        String correctPath = PAD_MUSIC;
        existingFiles.add(correctPath);
        mapper.setPlatformUserHome(PAD_USER_HOME);
        String path = mapper.genericToPlatform(GENERIC_C_MUSIC, "pad"); //$NON-NLS-1$
        assertEquals("Got the wrong absolute path", correctPath, path); //$NON-NLS-1$
    }
    
    /**
     * Linux C_MUSIC resolves to the home Music folder.
     */
    public void testGenericToLinuxCMusic() {
        String correctPath = LIN_MUSIC;
        existingFiles.add(correctPath);
        mapper.setPlatformUserHome(LIN_USER_HOME);
        String path = mapper.genericToPlatform(GENERIC_C_MUSIC, "linux"); //$NON-NLS-1$
        assertEquals("Got the wrong absolute path", correctPath, path); //$NON-NLS-1$
    }
    
    /**
     * ROOT on Windows is expected to become the C: drive: "ROOT/Arbitrary/File/Name" gives
     * "C:/Arbitrary/File/Name" after the slash rewrite.
     */
    public void testGenericToWinUnmapped() {
        String correctPath = WIN_UNMAPPED_FILE.replace('\\', '/');
        existingFiles.add(correctPath);
        mapper.setPlatformUserHome(WIN_USER_HOME);
        String path = mapper.genericToPlatform(GENERIC_UNMAPPED_FILE, "windows"); //$NON-NLS-1$
        path = path.replace('\\', '/');
        assertEquals("Got the wrong absolute path", correctPath, path); //$NON-NLS-1$
    }
    
    /**
     * ROOT on Mac becomes the filesystem root, so the generic path minus its token is the result.
     */
    public void testGenericToMacUnmapped() {
        String correctPath = MAC_UNMAPPED_FILE;
        existingFiles.add(correctPath);
        mapper.setPlatformUserHome(MAC_USER_HOME);
        String path = mapper.genericToPlatform(GENERIC_UNMAPPED_FILE, "mac"); //$NON-NLS-1$
        assertEquals("Got the wrong absolute path", correctPath, path); //$NON-NLS-1$
    }
    
    /**
     * PAD ROOT conversion, independent of the /opt home.
     */
    public void testGenericToPadUnmapped() {
        String correctPath = PAD_UNMAPPED_FILE;
        existingFiles.add(correctPath);
        mapper.setPlatformUserHome(PAD_USER_HOME);
        String path = mapper.genericToPlatform(GENERIC_UNMAPPED_FILE, "pad"); //$NON-NLS-1$
        assertEquals("Got the wrong absolute path", correctPath, path); //$NON-NLS-1$
    }
    
    /**
     * Linux ROOT conversion, same result as Mac.
     */
    public void testGenericToLinuxUnmapped() {
        String correctPath = LIN_UNMAPPED_FILE;
        existingFiles.add(correctPath);
        mapper.setPlatformUserHome(LIN_USER_HOME);
        String path = mapper.genericToPlatform(GENERIC_UNMAPPED_FILE, "linux"); //$NON-NLS-1$
        assertEquals("Got the wrong absolute path", correctPath, path); //$NON-NLS-1$
    }
    
    /**
     * USERHOME/Foo becomes the Windows home plus \Foo.
     */
    public void testGenericToWinUnmappedHome() {
        String correctPath = WIN_UNMAPPED_IN_USERHOME.replace('\\', '/');
        existingFiles.add(correctPath);
        mapper.setPlatformUserHome(WIN_USER_HOME);
        String path = mapper.genericToPlatform(GENERIC_UNMAPPED_IN_USERHOME, "windows"); //$NON-NLS-1$
        path = path.replace('\\', '/');
        assertEquals("Got the wrong absolute path", correctPath, path); //$NON-NLS-1$
    }
    
    /**
     * USERHOME/Foo becomes /Users/sample/Foo.
     */
    public void testGenericToMacUnmappedHome() {
        String correctPath = MAC_UNMAPPED_IN_USERHOME;
        existingFiles.add(correctPath);
        mapper.setPlatformUserHome(MAC_USER_HOME);
        String path = mapper.genericToPlatform(GENERIC_UNMAPPED_IN_USERHOME, "mac"); //$NON-NLS-1$
        assertEquals("Got the wrong absolute path", correctPath, path); //$NON-NLS-1$
    }
    
    /**
     * USERHOME/Foo becomes /opt/Foo, showing the token follows whatever home was set.
     */
    public void testGenericToPadUnmappedHome() {
        String correctPath = PAD_UNMAPPED_IN_USERHOME;
        existingFiles.add(correctPath);
        mapper.setPlatformUserHome(PAD_USER_HOME);
        String path = mapper.genericToPlatform(GENERIC_UNMAPPED_IN_USERHOME, "pad"); //$NON-NLS-1$
        assertEquals("Got the wrong absolute path", correctPath, path); //$NON-NLS-1$
    }
    
    /**
     * USERHOME/Foo becomes /home/sample/Foo.
     */
    public void testGenericToLinuxUnmappedHome() {
        String correctPath = LIN_UNMAPPED_IN_USERHOME;
        existingFiles.add(correctPath);
        mapper.setPlatformUserHome(LIN_USER_HOME);
        String path = mapper.genericToPlatform(GENERIC_UNMAPPED_IN_USERHOME, "linux"); //$NON-NLS-1$
        assertEquals("Got the wrong absolute path", correctPath, path); //$NON-NLS-1$
    }
    
    /**
     * The full D: target path is seeded, so D_DRIVE is expected to map to the D: drive.
     */
    public void testGenericToWinDUnmapped() {
        String correctPath = WIN_UNMAPPED_D_DRIVE.replace('\\', '/');
        existingFiles.add(correctPath);
        mapper.setPlatformUserHome(WIN_USER_HOME);
        String path = mapper.genericToPlatform(GENERIC_UNMAPPED_D_DRIVE, "windows"); //$NON-NLS-1$
        path = path.replace('\\', '/');
        assertEquals("Got the wrong absolute path", correctPath, path); //$NON-NLS-1$
    }
    
    /**
     * Only the C: version of the path is seeded, so the D: candidate is absent.
     */
    public void testGenericToWinNoDUnmapped() {
        // If D: drive not found, should default to C: drive
        String correctPath = WIN_UNMAPPED_FILE.replace('\\', '/');
        existingFiles.add(correctPath);
        mapper.setPlatformUserHome(WIN_USER_HOME);
        String path = mapper.genericToPlatform(GENERIC_UNMAPPED_D_DRIVE, "windows"); //$NON-NLS-1$
        path = path.replace('\\', '/');
        assertEquals("Got the wrong absolute path", correctPath, path); //$NON-NLS-1$
    }
    
    /**
     * On Mac D_DRIVE is expected to behave like ROOT and drop the token.
     */
    public void testGenericToMacDUnmapped() {
        String correctPath = MAC_UNMAPPED_D_DRIVE;
        existingFiles.add(correctPath);
        mapper.setPlatformUserHome(MAC_USER_HOME);
        String path = mapper.genericToPlatform(GENERIC_UNMAPPED_D_DRIVE, "mac"); //$NON-NLS-1$
        assertEquals("Got the wrong absolute path", correctPath, path); //$NON-NLS-1$
    }
    
    /**
     * PAD treats D_DRIVE like ROOT.
     */
    public void testGenericToPadDUnmapped() {
        String correctPath = PAD_UNMAPPED_D_DRIVE;
        existingFiles.add(correctPath);
        mapper.setPlatformUserHome(PAD_USER_HOME);
        String path = mapper.genericToPlatform(GENERIC_UNMAPPED_D_DRIVE, "pad"); //$NON-NLS-1$
        assertEquals("Got the wrong absolute path", correctPath, path); //$NON-NLS-1$
    }
    
    /**
     * Linux treats D_DRIVE like ROOT.
     */
    public void testGenericToLinuxDUnmapped() {
        String correctPath = LIN_UNMAPPED_D_DRIVE;
        existingFiles.add(correctPath);
        mapper.setPlatformUserHome(LIN_USER_HOME);
        String path = mapper.genericToPlatform(GENERIC_UNMAPPED_D_DRIVE, "linux"); //$NON-NLS-1$
        assertEquals("Got the wrong absolute path", correctPath, path); //$NON-NLS-1$
    }
    
    /**
     * Write lookups with the iTunes folder present are expected to match the read lookup.
     */
    public void testWriteGenericToWinITunes() {
        String correctPath = WIN_ITUNES.replace('\\', '/');
        existingFiles.add(correctPath);
        mapper.setPlatformUserHome(WIN_USER_HOME);
        String path = mapper.genericToPlatformForWrite(GENERIC_ITUNES, "windows"); //$NON-NLS-1$
        path = path.replace('\\', '/');
        assertEquals("Got the wrong absolute path", correctPath, path); //$NON-NLS-1$
    }
    
    /**
     * iTunes absent, Music present: the write lookup falls back to Music just as the read lookup
     * does.
     */
    public void testWriteGenericToWinNoITunes() {
        String correctPath = WIN_MUSIC.replace('\\', '/');
        existingFiles.add(correctPath);
        mapper.setPlatformUserHome(WIN_USER_HOME);
        String path = mapper.genericToPlatformForWrite(GENERIC_ITUNES, "windows"); //$NON-NLS-1$
        path = path.replace('\\', '/');
        assertEquals("Got the wrong absolute path", correctPath, path); //$NON-NLS-1$
    }
    
    /**
     * Mac write lookup, iTunes present.
     */
    public void testWriteGenericToMacITunes() {
        String correctPath = MAC_ITUNES;
        existingFiles.add(correctPath);
        mapper.setPlatformUserHome(MAC_USER_HOME);
        String path = mapper.genericToPlatformForWrite(GENERIC_ITUNES, "mac"); //$NON-NLS-1$
        assertEquals("Got the wrong absolute path", correctPath, path); //$NON-NLS-1$
    }
    
    /**
     * Mac write lookup, iTunes absent, Music present.
     */
    public void testWriteGenericToMacNoITunes() {
        String correctPath = MAC_MUSIC;
        existingFiles.add(correctPath);
        mapper.setPlatformUserHome(MAC_USER_HOME);
        String path = mapper.genericToPlatformForWrite(GENERIC_ITUNES, "mac"); //$NON-NLS-1$
        assertEquals("Got the wrong absolute path", correctPath, path); //$NON-NLS-1$
    }
    
    /**
     * PAD write lookup; the seeded path is both the iTunes and Music folder.
     */
    public void testWriteGenericToPadITunes() {
        String correctPath = PAD_ITUNES;
        existingFiles.add(correctPath);
        mapper.setPlatformUserHome(PAD_USER_HOME);
        String path = mapper.genericToPlatformForWrite(GENERIC_ITUNES, "pad"); //$NON-NLS-1$
        assertEquals("Got the wrong absolute path", correctPath, path); //$NON-NLS-1$
    }
    
    /**
     * Linux write lookup; same overlap of iTunes and Music as PAD.
     */
    public void testWriteGenericToLinuxITunes() {
        String correctPath = LIN_ITUNES;
        existingFiles.add(correctPath);
        mapper.setPlatformUserHome(LIN_USER_HOME);
        String path = mapper.genericToPlatformForWrite(GENERIC_ITUNES, "linux"); //$NON-NLS-1$
        assertEquals("Got the wrong absolute path", correctPath, path); //$NON-NLS-1$
    }
    
    /**
     * Windows write lookup with Music present.
     */
    public void testWriteGenericToWinMusic() {
        String correctPath = WIN_MUSIC.replace('\\', '/');
        existingFiles.add(correctPath);
        mapper.setPlatformUserHome(WIN_USER_HOME);
        String path = mapper.genericToPlatformForWrite(GENERIC_MUSIC, "windows"); //$NON-NLS-1$
        path = path.replace('\\', '/');
        assertEquals("Got the wrong absolute path", correctPath, path); //$NON-NLS-1$
    }
    
    /**
     * Nothing is seeded, yet unlike testGenericToWinNoMusic the write lookup is expected to return
     * the Music folder rather than the home; FileProxy.mkdirs reports success without touching the
     * disk.
     */
    public void testWriteGenericToWinNoMusic() {
        String correctPath = WIN_MUSIC.replace('\\', '/');
        mapper.setPlatformUserHome(WIN_USER_HOME);
        String path = mapper.genericToPlatformForWrite(GENERIC_MUSIC, "windows"); //$NON-NLS-1$
        path = path.replace('\\', '/');
        assertEquals("Got the wrong absolute path", correctPath, path); //$NON-NLS-1$
    }
    
    /**
     * Mac write lookup with Music present.
     */
    public void testWriteGenericToMacMusic() {
        String correctPath = MAC_MUSIC;
        existingFiles.add(correctPath);
        mapper.setPlatformUserHome(MAC_USER_HOME);
        String path = mapper.genericToPlatformForWrite(GENERIC_MUSIC, "mac"); //$NON-NLS-1$
        assertEquals("Got the wrong absolute path", correctPath, path); //$NON-NLS-1$
    }
    
    /**
     * Mac write lookup with nothing seeded still expects the Music folder, unlike the read
     * lookup's home fallback.
     */
    public void testWriteGenericToMacNoMusic() {
        String correctPath = MAC_MUSIC;
        mapper.setPlatformUserHome(MAC_USER_HOME);
        String path = mapper.genericToPlatformForWrite(GENERIC_MUSIC, "mac"); //$NON-NLS-1$
        assertEquals("Got the wrong absolute path", correctPath, path); //$NON-NLS-1$
    }
    
    /**
     * PAD write lookup with Music present.
     */
    public void testWriteGenericToPadMusic() {
        String correctPath = PAD_MUSIC;
        existingFiles.add(correctPath);
        mapper.setPlatformUserHome(PAD_USER_HOME);
        String path = mapper.genericToPlatformForWrite(GENERIC_MUSIC, "pad"); //$NON-NLS-1$
        assertEquals("Got the wrong absolute path", correctPath, path); //$NON-NLS-1$
    }
    
    /**
     * Linux write lookup with Music present.
     */
    public void testWriteGenericToLinuxMusic() {
        String correctPath = LIN_MUSIC;
        existingFiles.add(correctPath);
        mapper.setPlatformUserHome(LIN_USER_HOME);
        String path = mapper.genericToPlatformForWrite(GENERIC_MUSIC, "linux"); //$NON-NLS-1$
        assertEquals("Got the wrong absolute path", correctPath, path); //$NON-NLS-1$
    }
    
    /**
     * Linux write lookup with nothing seeded expects the Music folder, not the home.
     */
    public void testWriteGenericToLinuxNoMusic() {
        String correctPath = LIN_MUSIC;
        mapper.setPlatformUserHome(LIN_USER_HOME);
        String path = mapper.genericToPlatformForWrite(GENERIC_MUSIC, "linux"); //$NON-NLS-1$
        assertEquals("Got the wrong absolute path", correctPath, path); //$NON-NLS-1$
    }
    
    /**
     * Windows write lookup for C_MUSIC with the drive-level folder present.
     */
    public void testWriteGenericToWinCMusic() {
        String correctPath = WIN_C_MY_MUSIC.replace('\\', '/');
        existingFiles.add(correctPath);
        mapper.setPlatformUserHome(WIN_USER_HOME);
        String path = mapper.genericToPlatformForWrite(GENERIC_C_MUSIC, "windows"); //$NON-NLS-1$
        path = path.replace('\\', '/');
        assertEquals("Got the wrong absolute path", correctPath, path); //$NON-NLS-1$
    }
    
    /**
     * Drive-level folder absent, user Music present: the write lookup falls back to the user Music
     * folder.
     */
    public void testWriteGenericToWinNoCMusic() {
        String correctPath = WIN_MUSIC.replace('\\', '/');
        existingFiles.add(correctPath);
        mapper.setPlatformUserHome(WIN_USER_HOME);
        String path = mapper.genericToPlatformForWrite(GENERIC_C_MUSIC, "windows"); //$NON-NLS-1$
        path = path.replace('\\', '/');
        assertEquals("Got the wrong absolute path", correctPath, path); //$NON-NLS-1$
    }
    
    /**
     * Mac write lookup for C_MUSIC resolves to the user Music folder.
     */
    public void testWriteGenericToMacCMusic() {
        String correctPath = MAC_MUSIC;
        existingFiles.add(correctPath);
        mapper.setPlatformUserHome(MAC_USER_HOME);
        String path = mapper.genericToPlatformForWrite(GENERIC_C_MUSIC, "mac"); //$NON-NLS-1$
        assertEquals("Got the wrong absolute path", correctPath, path); //$NON-NLS-1$
    }
    
    /**
     * PAD write lookup for C_MUSIC.
     */
    public void testWriteGenericToPadCMusic() {
        String correctPath = PAD_MUSIC;
        existingFiles.add(correctPath);
        mapper.setPlatformUserHome(PAD_USER_HOME);
        String path = mapper.genericToPlatformForWrite(GENERIC_C_MUSIC, "pad"); //$NON-NLS-1$
        assertEquals("Got the wrong absolute path", correctPath, path); //$NON-NLS-1$
    }
    
    /**
     * Linux write lookup for C_MUSIC.
     */
    public void testWriteGenericToLinuxCMusic() {
        String correctPath = LIN_MUSIC;
        existingFiles.add(correctPath);
        mapper.setPlatformUserHome(LIN_USER_HOME);
        String path = mapper.genericToPlatformForWrite(GENERIC_C_MUSIC, "linux"); //$NON-NLS-1$
        assertEquals("Got the wrong absolute path", correctPath, path); //$NON-NLS-1$
    }
    
    /**
     * Nothing is seeded; on Mac the write lookup for D_DRIVE is still expected to give the plain
     * root path.
     */
    public void testWriteGenericToMacDUnmapped() {
        String correctPath = MAC_UNMAPPED_D_DRIVE;
        mapper.setPlatformUserHome(MAC_USER_HOME);
        String path = mapper.genericToPlatformForWrite(GENERIC_UNMAPPED_D_DRIVE, "mac"); //$NON-NLS-1$
        assertEquals("Got the wrong absolute path", correctPath, path); //$NON-NLS-1$
    }
    
    /**
     * Only the bare drive "D:" is seeded, not the target path, and the write lookup is expected to
     * choose D:, so drive presence alone decides here.
     */
    public void testWriteGenericToWinDUnmapped() {
        String correctPath = WIN_UNMAPPED_D_DRIVE.replace('\\', '/');
        existingFiles.add(WIN_D_DRIVE);
        mapper.setPlatformUserHome(WIN_USER_HOME);
        String path = mapper.genericToPlatformForWrite(GENERIC_UNMAPPED_D_DRIVE, "windows"); //$NON-NLS-1$
        path = path.replace('\\', '/');
        assertEquals("Got the wrong absolute path", correctPath, path); //$NON-NLS-1$
    }
    
    /**
     * Nothing is seeded, so neither the D: drive nor the target exists.
     */
    public void testWriteGenericToWinDUnmappedNoD() {
        // If D: drive not found, should default to C: drive
        String correctPath = WIN_UNMAPPED_FILE.replace('\\', '/');
        mapper.setPlatformUserHome(WIN_USER_HOME);
        String path = mapper.genericToPlatformForWrite(GENERIC_UNMAPPED_D_DRIVE, "windows"); //$NON-NLS-1$
        path = path.replace('\\', '/');
        assertEquals("Got the wrong absolute path", correctPath, path); //$NON-NLS-1$
    }
    
    /**
     * Linux write lookup for D_DRIVE with nothing seeded gives the plain root path.
     */
    public void testWriteGenericToLinuxDUnmapped() {
        String correctPath = LIN_UNMAPPED_D_DRIVE;
        mapper.setPlatformUserHome(LIN_USER_HOME);
        String path = mapper.genericToPlatformForWrite(GENERIC_UNMAPPED_D_DRIVE, "linux"); //$NON-NLS-1$
        assertEquals("Got the wrong absolute path", correctPath, path); //$NON-NLS-1$
    }
    
    /**
     * PAD write lookup for D_DRIVE with nothing seeded gives the plain root path.
     */
    public void testWriteGenericToPadDUnmapped() {
        String correctPath = PAD_UNMAPPED_D_DRIVE;
        mapper.setPlatformUserHome(PAD_USER_HOME);
        String path = mapper.genericToPlatformForWrite(GENERIC_UNMAPPED_D_DRIVE, "pad"); //$NON-NLS-1$
        assertEquals("Got the wrong absolute path", correctPath, path); //$NON-NLS-1$
    }
    
    /**
     * Reverse conversion needs no seeding; the iTunes path also lies under Music and under the
     * home, and the expected token is iTunes, so the most specific matching folder must win.
     */
    public void testMacToGenericITunes() {
        mapper.setPlatformUserHome(MAC_USER_HOME);
        String path = mapper.platformToGeneric(MAC_ITUNES, "mac"); //$NON-NLS-1$
        assertEquals("Got the wrong generic path", GENERIC_ITUNES, path); //$NON-NLS-1$
    }
    
    /**
     * Windows iTunes path, expected to win over the My Music and home prefixes.
     */
    public void testWinToGenericITunes() {
        mapper.setPlatformUserHome(WIN_USER_HOME);
        String path = mapper.platformToGeneric(WIN_ITUNES, "windows"); //$NON-NLS-1$
        assertEquals("Got the wrong generic path", GENERIC_ITUNES, path); //$NON-NLS-1$
    }
    
    /**
     * The Music path is expected to become the bare Music token, not USERHOME/Music.
     */
    public void testMacToGenericMusic() {
        mapper.setPlatformUserHome(MAC_USER_HOME);
        String path = mapper.platformToGeneric(MAC_MUSIC, "mac"); //$NON-NLS-1$
        assertEquals("Got the wrong generic path", GENERIC_MUSIC, path); //$NON-NLS-1$
    }
    
    /**
     * The Windows My Music path is expected to map to Music.
     */
    public void testWinToGenericMusic() {
        mapper.setPlatformUserHome(WIN_USER_HOME);
        String path = mapper.platformToGeneric(WIN_MUSIC, "windows"); //$NON-NLS-1$
        assertEquals("Got the wrong generic path", GENERIC_MUSIC, path); //$NON-NLS-1$
    }
    
    /**
     * /opt/Music under the /opt home is expected to map to Music.
     */
    public void testPadToGenericMusic() {
        mapper.setPlatformUserHome(PAD_USER_HOME);
        String path = mapper.platformToGeneric(PAD_MUSIC, "pad"); //$NON-NLS-1$
        assertEquals("Got the wrong generic path", GENERIC_MUSIC, path); //$NON-NLS-1$
    }
    
    /**
     * LIN_MUSIC equals LIN_ITUNES, and the expected token for that path is Music.
     */
    public void testLinToGenericMusic() {
        mapper.setPlatformUserHome(LIN_USER_HOME);
        String path = mapper.platformToGeneric(LIN_MUSIC, "linux"); //$NON-NLS-1$
        assertEquals("Got the wrong generic path", GENERIC_MUSIC, path); //$NON-NLS-1$
    }
    
    /**
     * The drive-level music folder is expected to map to C_MUSIC rather than ROOT/My Music.
     */
    public void testWinCMusicToGeneric() {
        mapper.setPlatformUserHome(WIN_USER_HOME);
        String path = mapper.platformToGeneric(WIN_C_MY_MUSIC, "windows"); //$NON-NLS-1$
        assertEquals("Got the wrong generic path", GENERIC_C_MUSIC, path); //$NON-NLS-1$
    }
    
    /**
     * A path under no mapped folder becomes ROOT plus the path.
     */
    public void testMacToGenericUnmapped() {
        mapper.setPlatformUserHome(MAC_USER_HOME);
        String path = mapper.platformToGeneric(MAC_UNMAPPED_FILE, "mac"); //$NON-NLS-1$
        assertEquals("Got the wrong generic path", GENERIC_UNMAPPED_FILE, path); //$NON-NLS-1$
    }
    
    /**
     * The C: prefix is dropped and backslashes become forward slashes: "C:\Arbitrary\File\Name"
     * gives "ROOT/Arbitrary/File/Name".
     */
    public void testWinToGenericUnmapped() {
        mapper.setPlatformUserHome(WIN_USER_HOME);
        String path = mapper.platformToGeneric(WIN_UNMAPPED_FILE, "windows"); //$NON-NLS-1$
        assertEquals("Got the wrong generic path", GENERIC_UNMAPPED_FILE, path); //$NON-NLS-1$
    }
    
    /**
     * PAD path outside /opt becomes ROOT plus the path.
     */
    public void testPadToGenericUnmapped() {
        mapper.setPlatformUserHome(PAD_USER_HOME);
        String path = mapper.platformToGeneric(PAD_UNMAPPED_FILE, "pad"); //$NON-NLS-1$
        assertEquals("Got the wrong generic path", GENERIC_UNMAPPED_FILE, path); //$NON-NLS-1$
    }
    
    /**
     * Linux path outside the home becomes ROOT plus the path.
     */
    public void testLinToGenericUnmapped() {
        mapper.setPlatformUserHome(LIN_USER_HOME);
        String path = mapper.platformToGeneric(LIN_UNMAPPED_FILE, "linux"); //$NON-NLS-1$
        assertEquals("Got the wrong generic path", GENERIC_UNMAPPED_FILE, path); //$NON-NLS-1$
    }
    
    /**
     * Home-relative path not under Music becomes USERHOME/Foo.
     */
    public void testMacToGenericUnmappedHome() {
        mapper.setPlatformUserHome(MAC_USER_HOME);
        String path = mapper.platformToGeneric(MAC_UNMAPPED_IN_USERHOME, "mac"); //$NON-NLS-1$
        assertEquals("Got the wrong generic path", GENERIC_UNMAPPED_IN_USERHOME, path); //$NON-NLS-1$
    }
    
    /**
     * Windows home-relative path becomes USERHOME/Foo with a forward slash.
     */
    public void testWinToGenericUnmappedHome() {
        mapper.setPlatformUserHome(WIN_USER_HOME);
        String path = mapper.platformToGeneric(WIN_UNMAPPED_IN_USERHOME, "windows"); //$NON-NLS-1$
        assertEquals("Got the wrong generic path", GENERIC_UNMAPPED_IN_USERHOME, path); //$NON-NLS-1$
    }
    
    /**
     * PAD home-relative path becomes USERHOME/Foo.
     */
    public void testPadToGenericUnmappedHome() {
        mapper.setPlatformUserHome(PAD_USER_HOME);
        String path = mapper.platformToGeneric(PAD_UNMAPPED_IN_USERHOME, "pad"); //$NON-NLS-1$
        assertEquals("Got the wrong generic path", GENERIC_UNMAPPED_IN_USERHOME, path); //$NON-NLS-1$
    }
    
    /**
     * Linux home-relative path becomes USERHOME/Foo.
     */
    public void testLinToGenericUnmappedHome() {
        mapper.setPlatformUserHome(LIN_USER_HOME);
        String path = mapper.platformToGeneric(LIN_UNMAPPED_IN_USERHOME, "linux"); //$NON-NLS-1$
        assertEquals("Got the wrong generic path", GENERIC_UNMAPPED_IN_USERHOME, path); //$NON-NLS-1$
    }
    
    /**
     * A D: path becomes D_DRIVE followed by the forward-slash remainder.
     */
    public void testWinToGenericDUnmapped() {
        mapper.setPlatformUserHome(WIN_USER_HOME);
        String path = mapper.platformToGeneric(WIN_UNMAPPED_D_DRIVE, "windows"); //$NON-NLS-1$
        assertEquals("Got the wrong generic path", GENERIC_UNMAPPED_D_DRIVE, path); //$NON-NLS-1$
    }
    
    /**
     * A File that has an interesting exists() method for testing
     *
     */
    class FileProxy extends File {
        /**
         * Back-reference used only to reach the seeded list.
         */
        FileMapperTest tester = null;
        /**
         * Keeps the given pathname as is, so getPath returns the string the mapper built.
         */
        public FileProxy(String pathname, FileMapperTest tester) {
            super(pathname);
            this.tester = tester;
        }
        /**
         * Existence is a string lookup in the seeded list, not a disk check.
         */
        public boolean exists() {
            // A Windows JVM stores paths with backslashes while the list holds forward slashes;
            // rewriting makes both forms compare equal on any host.
            String path = getPath().replace('\\', '/');
            // existingFiles is static, so this reads the list the current test seeded through
            // setUp.
            return tester.existingFiles.contains(path);
        }
        /**
         * Pretends directory creation always succeeds so write lookups can proceed with nothing on
         * disk.
         */
        public boolean mkdirs() {
            // Only a File built from an empty pathname fails, with an exception instead of false.
            if (getPath().equals("") && getName().equals("")) { //$NON-NLS-1$ //$NON-NLS-2$
                throw new IllegalArgumentException("Can't mkdirs if both file name and path are empty"); //$NON-NLS-1$
            }
            // Reports success for every other path without creating anything.
            return true;
        }
    }
}
