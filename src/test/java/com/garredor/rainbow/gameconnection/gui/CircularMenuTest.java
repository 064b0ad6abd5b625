/*
 * Drives the circular main menu through touch events and the shared physics world. Each test first
 * empties SettingsManager's observer list, so screens left by earlier tests don't react to
 * settings served here or add wheels to the static world. After each test the default settings are
 * served again. The wheel test turns by two and a half modules, reads which module's icon is
 * showing, and taps the centre to open that module. Other tests check an empty wheel, the rewiring
 * of a recreated view, and the joint and gravity handling of Physics.
 */
package com.garredor.rainbow.gameconnection.gui;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.garredor.rainbow.api.settings_management.AppSettings;
import com.garredor.rainbow.api.settings_management.SettingsManager;
import com.garredor.rainbow.gameconnection.AppHarness;
import com.garredor.rainbow.gameconnection.R;
import com.garredor.rainbow.gameconnection.gui.customViews.AsynchronousImageView;
import com.garredor.rainbow.gameconnection.gui.customViews.CircleTextView;
import com.garredor.rainbow.gameconnection.gui.mainmenus.CircularMenu;
import com.garredor.rainbow.gameconnection.gui.physics.AnchorPoint;
import com.garredor.rainbow.gameconnection.gui.physics.Physics;
import com.garredor.rainbow.gameconnection.model.modules.ModuleWrapper;

import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.joints.JointType;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The circular main menu (MainMenuStyle 1): a wheel of module titles turned with a finger. */
public class CircularMenuTest extends AppHarness {

    /**
     * Home screens of earlier tests were never stopped here: they would follow the settings too
     * and put their own wheels in the (static) physics world, where they push this one.
     */
    @Before
    public void noScreenLeftFromEarlierTests() throws Exception {
        // The field is reached by name, so a rename in SettingsManager makes getDeclaredField
        // throw and every test here fails in setup.
        Field observers = SettingsManager.class.getDeclaredField("_observers");
        observers.setAccessible(true);
        ((List<?>) observers.get(SettingsManager.GetInstance())).clear();
    }

    @After
    public void serveTheDefaultSettingsAgain() throws Exception {
        // The tests here rewrite MainMenuStyle, and an empty ModuleList, for TOKEN, so the
        // defaults must be downloaded again for later tests.
        HomeScreenTest.serveDefaultSettings();
    }

    @Test
    public void turningTheWheelSelectsAModuleThatATapInTheCentreOpens() throws Exception {
        // The replace only works if the default JSON has "MainMenuStyle":0 exactly, without
        // spaces; otherwise the style stays 0 and the instanceof check fails.
        backOffice.setSettings(HomeScreenTest.TOKEN, backOffice.settingsJson().replace("\"MainMenuStyle\":0", "\"MainMenuStyle\":1"));
        RainbowActivity home = startApp();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.main_menu_wrapper) instanceof CircularMenu);
        final AppSettings settings = SettingsManager.GetInstance().getCurrentSettings();
        final CircleTextView wheel = (CircleTextView) home.findViewById(R.id.circularMenuTextView);
        final AsynchronousImageView icon = (AsynchronousImageView) home.findViewById(R.id.circularMenuIconImage);
        // The private _sectionList is read by reflection; the wheel draws one section per module.
        Field sections = CircleTextView.class.getDeclaredField("_sectionList");
        sections.setAccessible(true);
        List<?> titles = (List<?>) sections.get(wheel);
        assertEquals(settings.getModuleCount(), titles.size());
        assertEquals("Plan", ((CircleTextView.DrawnTextSection) titles.get(1)).text);
        // The first module is selected as the wheel joins the physics world.
        waitFor(() -> wheel.getBody() != null && settings.getModuleAtIndex(0).getIconURL().equals(HomeScreenTest.imageUrl(icon)));
        // Lets the wheel settle in the physics world before the finger touches it.
        idle(300);

        // A finger turns the wheel clockwise by two and a half modules, then stops and lifts.
        float centre = wheel.getWidth() / 2f;
        // The finger moves on a circle of 80% of half the width, starting straight above the
        // centre at (centre, centre - radius).
        float radius = centre * 0.8f;
        // Two and a half module widths in radians; with 5 modules this is 2.5 * 2π / 5 = π, half a
        // turn.
        double angle = 2.5 * 2 * Math.PI / settings.getModuleCount();
        long down = SystemClock.uptimeMillis();
        touch(wheel, MotionEvent.ACTION_DOWN, down, 0, centre, centre - radius);
        // Steps 1 to 5 move a fifth of the angle each, steps 6 to 8 stay at the full angle so the
        // finger stops, and step 9 lifts it.
        for (int step = 1; step <= 9; step++) {
            idle(50);
            double a = angle * Math.min(step, 5) / 5;
            // x = centre + r·sin(a) and y = centre − r·cos(a); since screen y grows downwards, a
            // growing angle moves clockwise. Event times are 50 ms apart, matching the idle calls.
            touch(wheel, step < 9 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, down, 50 * step,
                    (float) (centre + radius * Math.sin(a)), (float) (centre - radius * Math.cos(a)));
        }
        // Waits until the icon view has been given an image again after the turn.
        waitFor(() -> HomeScreenTest.imageUrl(icon) != null);
        int selected = 0;
        // Finds the index of the module whose icon is shown.
        while (!settings.getModuleAtIndex(selected).getIconURL().equals(HomeScreenTest.imageUrl(icon))) {
            selected++;
        }
        // Any module other than the first proves the turn changed the selection.
        assertNotEquals(0, selected);

        long tap = SystemClock.uptimeMillis();
        // A short press at the centre, without movement, counts as a tap on the selected module.
        touch(wheel, MotionEvent.ACTION_DOWN, tap, 0, centre, centre);
        touch(wheel, MotionEvent.ACTION_UP, tap, 50, centre, centre);
        HomeScreenTest.assertOpens(home, new ModuleWrapper(settings.getModuleAtIndex(selected)));
    }

    @Test
    public void aTapInTheCentreOfAWheelWithoutModulesOpensNothing() throws Exception {
        JSONArray settings = new JSONArray(backOffice.settingsJson());
        JSONObject app = settings.getJSONObject(0);
        app.getJSONObject("Options").put("MainMenuStyle", 1);
        // With an empty module list the wheel has nothing to select.
        app.put("ModuleList", new JSONArray());
        backOffice.setSettings(HomeScreenTest.TOKEN, settings.toString());
        RainbowActivity home = startApp();
        View wheel = home.findViewById(R.id.circularMenuTextView);
        idle(300);
        long tap = SystemClock.uptimeMillis();
        touch(wheel, MotionEvent.ACTION_DOWN, tap, 0, wheel.getWidth() / 2f, wheel.getHeight() / 2f);
        touch(wheel, MotionEvent.ACTION_UP, tap, 50, wheel.getWidth() / 2f, wheel.getHeight() / 2f);
        // A null result means the tap started no activity.
        assertNull(nextStarted(home));
    }

    @Test
    public void aRecreatedWheelIsWiredToTheMenuAgain() throws Exception {
        backOffice.setSettings(HomeScreenTest.TOKEN, backOffice.settingsJson().replace("\"MainMenuStyle\":0", "\"MainMenuStyle\":1"));
        RainbowActivity home = startApp();
        CircularMenu menu = (CircularMenu) home.getSupportFragmentManager().findFragmentById(R.id.main_menu_wrapper);
        // Detaching and attaching the fragment rebuilds its view, so a new CircleTextView is made;
        // the check is that the fragment set itself as that new view's delegate.
        home.getSupportFragmentManager().beginTransaction().detach(menu).commitNow();
        home.getSupportFragmentManager().beginTransaction().attach(menu).commitNow();
        assertSame(menu, ((CircleTextView) menu.getView().findViewById(R.id.circularMenuTextView))._delegate);
    }

    @Test
    public void aJointWaitsForItsBodyAndANewWorldTakesTheSetGravity() throws Exception {
        Context context = RuntimeEnvironment.application;
        final AnchorPoint pivoted = new AnchorPoint(context, new Vec2(1, 1));
        // Gravity is set before the joint is requested, so the world made for it must take (0, 2).
        Physics.setGravity(new Vec2(0, 2));
        try {
            // The joint is requested while the pivoted object has no body yet.
            Physics.makeObjectRevoluteAroundPoint(context, pivoted, new Vec2(1, 2));
            idle(100); // the pivot is in the world, the object has no body yet
            Physics.requestBodyCreation(pivoted);
            // The joint is made only after the body exists; both must be present before gravity is
            // read.
            waitFor(() -> pivoted.getBody() != null && pivoted.getBody().getJointList() != null);
            assertEquals(2f, pivoted.getBody().getWorld().getGravity().y, 0f);
        } finally {
            // Gravity and the anchors are reset in finally, so a failure does not leave them in
            // the static world for later tests.
            Physics.setGravity(new Vec2(0, 0));
            Physics.removeAllAttachmentsToObject(pivoted, JointType.REVOLUTE); // destroys both anchors
        }
    }

    private static void touch(View view, int action, long downTime, long after, float x, float y) {
        // MotionEvent.obtain takes the down time, the event time, the action, x, y and meta state;
        // the event time is downTime plus after.
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + after, action, x, y, 0));
    }
}
