package com.pelnono.platform.program;

import java.io.File;
import java.nio.file.Files;

import junit.framework.TestCase;

/**
 * The harness mains of the platform's components, each in a JVM of its own, without a Keeper
 * (so with no GuiServicesProvider and no program), as the README runs them: each shows its window
 * and is still up after some seconds, with no exception on its output. Needs a display.
 */
public class PlatformMainsIT extends TestCase
{
    private static final String GIF = new File("src/main/package/design/images/aim128.gif")
        .getAbsolutePath();

    private static final String[][] MAINS = {
        {"com.pelnono.guiutils.FontChooser"},
        {"com.pelnono.component.TypeAheadCombo"},
        {"com.pelnono.guiutils.AnimatedPanel", GIF},
        {"com.pelnono.guiutils.AnimatedCanvas", GIF},
        {"com.pelnono.guiutils.ProgramStatusBar"},
        {"com.pelnono.platform.util.SplashScreenPanel"},
        {"com.pelnono.guiutils.PepperImportDialog"},
        {"com.pelnono.guiutils.CameraCapturePanel"},
        {"modelobjects.framework.swing.StatusBar"}};

    public void testTheComponentMainsShowWithoutErrors() throws Exception
    {
        Process[] runs = new Process[MAINS.length];
        File[] outputs = new File[MAINS.length];
        for (int i = 0; i < MAINS.length; i++) {
            String[] command = new String[MAINS[i].length + 3];
            command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
            command[1] = "-cp";
            command[2] = System.getProperty("java.class.path");
            System.arraycopy(MAINS[i], 0, command, 3, MAINS[i].length);
            outputs[i] = File.createTempFile("main", ".out");
            // in target/, where TypeAheadCombo's history (history.ser) is written
            runs[i] = new ProcessBuilder(command).directory(new File("target"))
                .redirectErrorStream(true).redirectOutput(outputs[i]).start();
        }
        Thread.sleep(8000);
        try {
            for (int i = 0; i < MAINS.length; i++) {
                String output = new String(Files.readAllBytes(outputs[i].toPath()), "UTF-8");
                assertEquals(MAINS[i][0] + ": " + output, -1, output.indexOf("Exception"));
                assertTrue(MAINS[i][0] + " ended: " + output, runs[i].isAlive());
            }
        } finally {
            for (int i = 0; i < MAINS.length; i++) {
                runs[i].destroy();
                outputs[i].delete();
            }
        }
    }
}
