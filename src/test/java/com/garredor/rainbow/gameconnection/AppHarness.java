package com.garredor.rainbow.gameconnection;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garredor.rainbow.gameconnection.gui.SplashScreen;
import com.garredor.rainbow.gameconnection.model.retriever.RainbowAPI;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import backoffice.BackOffice;

/**
 * Base of the app's tests: the stand-in back office on the port the bundled settings name (a new
 * one for each test class), and the app run under Robolectric the way Android runs it. Android's
 * main looper is Robolectric's: the helpers let real threads (Volley, the splash wait) run, then
 * play what they posted.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    protected static BackOffice backOffice;

    @BeforeClass
    public static void startBackOffice() throws Exception {
        // Each test class starts its own back office, and the app's base URL is pointed at it
        // before any test runs.
        backOffice = BackOffice.start(BackOffice.DEFAULT_PORT);
        RainbowAPI.API_BASE_URL = backOffice.baseUrl();
    }

    @AfterClass
    public static void stopBackOffice() {
        backOffice.stop();
    }

    /** Lets real threads run for about ms milliseconds while the main looper plays their posts. */
    protected static void idle(long ms) {
        // Steps of 50 ms: real threads get time to post, then the main looper plays what is due.
        // An ms of 120 gives three steps, an ms of 30 one, and 0 none.
        for (long waited = 0; waited < ms; waited += 50) {
            sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    /** Idles until the condition holds, for at most 10 s. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // The condition is checked before each step and once more after the loop, so a condition
        // met on the last step still passes.
        for (int waited = 0; waited < 10000 && !condition.call(); waited += 50) {
            idle(50);
        }
        if (!condition.call()) {
            throw new AssertionError("condition not reached in 10 s");
        }
    }

    /** The next screen the activity started, or null. */
    protected static Intent nextStarted(Activity activity) {
        return ((ShadowActivity) Shadow.extract(activity)).getNextStartedActivity();
    }

    /** Starts the screen that the activity started last, as Android would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T openNext(Activity activity) throws Exception {
        Intent intent = nextStarted(activity);
        if (intent == null) {
            throw new AssertionError(activity.getClass().getSimpleName() + " started no screen");
        }
        // The screen class comes from the Intent's component, so only Intents naming an explicit
        // class can be opened.
        Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Starts the app from its launcher and follows the splash screen to the screen it opens. */
    protected static <T extends Activity> T startApp() throws Exception {
        final Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Peek leaves the Intent in place, so openNext can still take it.
                return ((ShadowActivity) Shadow.extract(splash)).peekNextStartedActivity() != null;
            }
        });
        return openNext(splash);
    }

    /** Texts of the visible TextViews under view, in layout order. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // A hidden view hides everything under it; TextViews with no text add nothing.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
