/*
 * Runs the app's real launch path once under Robolectric, with native graphics so that drawing
 * produces real pixels. It checks that the screen it ends on is still open, shows some text and
 * can be saved as a non-empty picture. The screen's class, its texts and the picture's path are
 * printed to standard output.
 */
package com.obtanor.android.mobilebiz;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

/**
 * A fresh install starts: the Application, then the launcher and the screens its rules send a new user
 * to. Also the README's start command: it prints the texts of the first screen and writes its picture to
 * target/first-screen.png (or the file that -Dstart.png names).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void freshInstallStartsAndShowsItsFirstScreen() throws Exception {
        Activity first = AppStart.startLauncher(RuntimeEnvironment.getApplication());
        assertNotNull(first);
        assertFalse(first.isFinishing());
        List<String> texts = AppStart.texts(first.getWindow().getDecorView());
        System.out.println("First screen: " + first.getClass().getName());
        for (String text : texts) {
            System.out.println("  " + text);
        }
        assertFalse(texts.isEmpty());
        // The start.png system property lets a run choose where the picture goes; a relative path
        // resolves against the working directory.
        File png = new File(System.getProperty("start.png", "target/first-screen.png"));
        AppStart.savePng(first, png);
        assertTrue(png.length() > 0);
        System.out.println("Picture: " + png.getAbsolutePath());
    }
}
