/*
 * Tests account registration, login, password reset, disconnection and deletion through the app's
 * user screens under Robolectric, and checks each outcome against the back office's admin dump.
 * register fills the connect form and waits for the pending title. signIn has the back office
 * accept that account with a password, then logs in on a fresh connect screen. stored and
 * storedUser read the dump. These helpers are static so the comment and upload tests can reuse
 * them to get a connected user, after forgetUser has cleared any earlier one.
 */
package com.garredor.rainbow.gameconnection.gui.UserManagement;

import android.app.Activity;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garredor.rainbow.api.types.User;
import com.garredor.rainbow.api.user_management.UserManager;
import com.garredor.rainbow.gameconnection.AppHarness;
import com.garredor.rainbow.gameconnection.R;
import com.garredor.rainbow.gameconnection.gui.RainbowActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AccountTest extends AppHarness {

    /**
     * A listener that ignores every callback, for the places where checkCurrentUser needs a
     * protocol but the test has no use for the answer.
     */
    private static final UserManager.UserManagerProtocol NOBODY = new UserManager.UserManagerProtocol() {
        public void noUserWasFound() {}
        public void validUserWasFound(User user) {}
        public void pendingUserWasFound(User user) {}
        public void validUserWasFoundButMissingPassword(User user) {}
        public void userWasDisconnected(User user) {}
    };

    /**
     * Runs in both phases, so a user that one test creates, for example through signIn, is cleared
     * before the next test begins.
     */
    @Before
    @After
    public void noUser() {
        forgetUser();
    }

    /** The app's user manager lives on across tests: each test starts without a user. */
    public static void forgetUser() {
        UserManager.Get(null).checkCurrentUser(NOBODY);
        UserManager.Get(null).disconnectCurrentUser();
    }

    /** All the back office stores (its admin dump). */
    public static JSONObject stored() throws Exception {
        // The \\A delimiter matches only at the start of input, so next() returns the whole /admin
        // response as one UTF-8 string, which is then parsed as a single JSON object.
        return new JSONObject(new Scanner(new URL(backOffice.baseUrl() + "/admin").openStream(), "UTF-8").useDelimiter("\\A").next());
    }

    /** The user the back office holds for this e-mail, or null. */
    public static JSONObject storedUser(String email) throws Exception {
        // Linear scan of the dump's "users" array that returns the first match. optString gives ""
        // for a user without an email, so such entries never match a real address.
        JSONArray users = stored().getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).optString("email").equals(email)) return users.getJSONObject(i);
        }
        return null;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Only the three registration fields are filled; the password field is left alone, which is
     * why signIn sets it separately on its second screen.
     */
    private static void submit(final Activity screen, String email, String firstname, String lastname) {
        ((EditText) screen.findViewById(R.id.user_connect_tf_email)).setText(email);
        ((EditText) screen.findViewById(R.id.user_connect_tf_firstname)).setText(firstname);
        ((EditText) screen.findViewById(R.id.user_connect_tf_lastname)).setText(lastname);
        screen.findViewById(R.id.user_connect_submit_button).performClick();
    }

    private static void waitForTitle(final Activity screen, final String title) throws Exception {
        // The title changes only after the back office answers, so callers wait on it rather than
        // asserting right after the click.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(screen, R.id.user_connect_label_title).equals(title);
            }
        });
    }

    /** Creates the account on the screen the app opens for it; returns its id at the back office. */
    private static int register(String email) throws Exception {
        UserConnectActivity screen = Robolectric.buildActivity(UserConnectActivity.class).setup().get();
        submit(screen, email, "Ana", "Lopez");
        waitForTitle(screen, "Inscription en attente");
        // After a successful registration, the manager's current user is the pending account just
        // created, so its id is the back office id that acceptUser needs.
        return UserManager.getCurrentUser(screen).getId();
    }

    /** A new account, accepted by the admin with this password, then connected on the app's screen. */
    public static void signIn(String email, String password) throws Exception {
        // The first connect screen registers the account and the back office accepts it with the
        // password. The second screen then shows "Connexion", and a correct password finishes it
        // with RESULT_OK.
        backOffice.acceptUser(register(email), password);
        UserConnectActivity screen = Robolectric.buildActivity(UserConnectActivity.class).setup().get();
        waitForTitle(screen, "Connexion");
        ((EditText) screen.findViewById(R.id.user_connect_tf_password)).setText(password);
        screen.findViewById(R.id.user_connect_submit_button).performClick();
        // The result code is read through the Robolectric shadow, because Activity offers no
        // public getter for it.
        assertEquals(Activity.RESULT_OK, ((ShadowActivity) Shadow.extract(screen)).getResultCode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void accountIsCreatedAtTheBackOfficeAndAwaitsApproval() throws Exception {
        UserConnectActivity screen = Robolectric.buildActivity(UserConnectActivity.class).setup().get();
        assertEquals("Inscription", text(screen, R.id.user_connect_label_title));
        submit(screen, "ana@example.org", "Ana", "Lopez");
        waitForTitle(screen, "Inscription en attente");
        JSONObject user = storedUser("ana@example.org");
        // Four stored fields are joined into one string so a single assertion covers them: a fresh
        // registration is expected with status 1 and application_id 7.
        assertEquals("Ana Lopez 1 7", user.getString("firstname") + " " + user.getString("lastname") + " "
                + user.getInt("status") + " " + user.getInt("application_id"));
        // Once the account is pending the form is locked: email disabled, submit hidden and no
        // error label shown.
        assertFalse(screen.findViewById(R.id.user_connect_tf_email).isEnabled());
        assertEquals(View.GONE, screen.findViewById(R.id.user_connect_submit_button).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.user_connect_label_error).getVisibility());
    }

    @Test
    public void acceptedUserLogsInWithItsPasswordAndCanAskForANewOne() throws Exception {
        backOffice.acceptUser(register("bruno@example.org"), "s3cret");
        // the gatekeeper the home screen opens when only registered users may enter
        UserGatekeeperActivity screen = Robolectric.buildActivity(UserGatekeeperActivity.class).setup().get();
        waitForTitle(screen, "Connexion");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.user_connect_tf_password).getVisibility());

        // The toast appears at once, but the back office's passwordReset flag is set later, hence
        // the wait. optBoolean returns false while the field is absent.
        screen.findViewById(R.id.user_connect_reset_password_button).performClick();
        assertEquals("Un e-mail pour réinitialiser votre mot de passe vous a été envoyé", ShadowToast.getTextOfLatestToast());
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return storedUser("bruno@example.org").optBoolean("passwordReset");
            }
        });

        ((EditText) screen.findViewById(R.id.user_connect_tf_password)).setText("secret");
        screen.findViewById(R.id.user_connect_submit_button).performClick();
        // A wrong password shows the error and starts nothing; the correct one, below, starts
        // RainbowActivity.
        assertEquals("Mot de passe incorrect", text(screen, R.id.user_connect_label_error));
        assertNull(nextStarted(screen));

        ((EditText) screen.findViewById(R.id.user_connect_tf_password)).setText("s3cret");
        screen.findViewById(R.id.user_connect_submit_button).performClick();
        assertEquals(RainbowActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
    }

    @Test
    public void accountScreenFromTheHomeDrawerShowsTheUserAndDisconnectsIt() throws Exception {
        signIn("carla@example.org", "pw");
        RainbowActivity home = startApp();
        Menu drawer = ((NavigationView) home.findViewById(R.id.navigation_view)).getMenu();
        // The drawer item is matched by its title text and handed straight to
        // onNavigationItemSelected, not clicked.
        for (int i = 0; i < drawer.size(); i++) {
            if (drawer.getItem(i).getTitle().toString().equals("Mon compte")) home.onNavigationItemSelected(drawer.getItem(i));
        }
        Activity account = openNext(home);
        // The names shown are the ones register always submits, Ana Lopez, whatever the email.
        assertEquals("carla@example.org Ana Lopez", text(account, R.id.user_connect_tf_email) + " "
                + text(account, R.id.user_connect_tf_firstname) + " " + text(account, R.id.user_connect_tf_lastname));

        account.findViewById(R.id.user_connect_reset_password_button).performClick();
        assertEquals("Un e-mail pour réinitialiser votre mot de passe vous a été envoyé", ShadowToast.getTextOfLatestToast());

        account.findViewById(R.id.user_account_disconnect_button).performClick();
        assertTrue(account.isFinishing());
        // Disconnecting both finishes the screen and clears the manager's user.
        assertNull(UserManager.Get(null).getUser());
    }

    @Test
    public void deletedAccountLeavesTheBackOfficeAndTheAccountScreenClosesWithoutUser() throws Exception {
        signIn("dan@example.org", "pw");
        Activity account = Robolectric.buildActivity(UserAccountActivity.class).setup().get();
        assertFalse(account.isFinishing());
        account.findViewById(R.id.user_account_delete_account_button).performClick();
        assertTrue(account.isFinishing());
        assertNull(UserManager.Get(null).getUser());
        // The local user is gone at once, but the stored record is awaited, since its removal at
        // the back office is only seen later.
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return storedUser("dan@example.org") == null;
            }
        });

        // With no user left, a newly built account screen finishes straight away.
        assertTrue(Robolectric.buildActivity(UserAccountActivity.class).setup().get().isFinishing());
    }

    @Test
    public void storedUserNoLongerAtTheBackOfficeIsForgottenAndCanRegisterAgain() throws Exception {
        int id = register("eve@example.org");
        // Deletes the pending user directly over the back office HTTP API, without the app
        // knowing, and expects HTTP 200.
        HttpURLConnection delete = (HttpURLConnection) new URL(backOffice.baseUrl() + "/users/" + id).openConnection();
        delete.setRequestMethod("DELETE");
        assertEquals(200, delete.getResponseCode());

        // the screen reloads the pending user: the back office no longer knows it
        UserConnectActivity screen = Robolectric.buildActivity(UserConnectActivity.class).setup().get();
        waitForTitle(screen, "Inscription");
        assertTrue(screen.findViewById(R.id.user_connect_tf_email).isEnabled());

        submit(screen, "eve@example.org", "Eve", "Martin");
        waitForTitle(screen, "Inscription en attente");
        User user = UserManager.getCurrentUser(screen);
        assertEquals("eve@example.org", user.getEmail());
        // The new registration gets a larger id than the deleted one, showing that a new user was
        // created rather than the old one reused.
        assertTrue(user.getId() > id);
    }
}
