/*
 * Starts the app through startApp, waits 1.5 s for the modules to load, checks that the home
 * screen shows the "Infos pratiques" title, and checks that the build does not report itself as a
 * debug build.
 */
package com.garredor.rainbow.gameconnection;

import com.garredor.rainbow.gameconnection.gui.RainbowActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppHarness {

    @Test
    public void splashScreenOpensTheHomeScreenWithTheModules() throws Exception {
        RainbowActivity home = startApp();
        idle(1500);
        assertTrue(texts(home.getWindow().getDecorView()).contains("Infos pratiques"));
        assertFalse(Tools.isDebugBuild(RuntimeEnvironment.getApplication()));
    }
}
