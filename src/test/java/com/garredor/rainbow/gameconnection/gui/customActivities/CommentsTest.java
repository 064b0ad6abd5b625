/*
 * Tests the comments screen of one news element: the listing, posting as a connected user, the
 * register prompt for visitors, and stopping the background refresh once the screen is destroyed.
 * openComments walks from home to the news module, its first item and the first row of that item's
 * comments list, then waits for comments to load. storedComments reads what the back office holds
 * for element 41, so a sent comment can be checked there. Each test starts and ends with no user
 * through AccountTest.forgetUser, and any test that needs a user signs in before opening the
 * screen.
 */
package com.garredor.rainbow.gameconnection.gui.customActivities;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garredor.rainbow.api.user_management.UserManager;
import com.garredor.rainbow.gameconnection.AppHarness;
import com.garredor.rainbow.gameconnection.R;
import com.garredor.rainbow.gameconnection.gui.UserManagement.AccountTest;
import com.garredor.rainbow.gameconnection.gui.UserManagement.UserConnectActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CommentsTest extends AppHarness {

    @Before
    @After
    public void noUser() {
        AccountTest.forgetUser();
    }

    /** Home, the news module, its first item (element 41), then the comments row of its comments button. */
    private static ElementCommentActivity openComments() throws Exception {
        Activity home = startApp();
        ArrayList<View> module = new ArrayList<>();
        // The module tile is found by content description, not by visible text, and the first
        // match is clicked.
        home.getWindow().getDecorView().findViewsWithText(module, "Actualités", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        module.get(0).performClick();
        final Activity news = openNext(home);
        final ListView items = (ListView) news.findViewById(R.id.list_main_layout);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return items.getCount() > 0;
            }
        });
        // performItemClick needs a row view, so one is built from the adapter for position 0 with
        // no recycled view.
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        Activity element = openNext(news);
        element.findViewById(R.id.element_activity_button_comments).performClick();
        ListView rows = (ListView) element.findViewById(R.id.element_activity_relation_list);
        // The comments button fills a relation list, and the first row of that list leads to the
        // comments screen.
        rows.getAdapter().getView(0, null, rows).performClick();
        final ElementCommentActivity comments = openNext(element);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return comments.getCount() > 0;
            }
        });
        return comments;
    }

    private static JSONArray storedComments() throws Exception {
        // The dump keys comments by element id as a string, here "41".
        return AccountTest.stored().getJSONObject("comments").getJSONArray("41");
    }

    private static TextView cell(ElementCommentActivity comments, int position, int id) {
        ListView list = (ListView) comments.findViewById(R.id.list_main_layout);
        // Rows come from the activity's own getView, the same object that answers getCount and
        // getItemViewType, so each cell reflects the data currently loaded.
        return (TextView) comments.getView(position, null, list).findViewById(id);
    }

    @Test
    public void connectedUserSendsACommentThatTheRefreshedListShowsAsItsOwn() throws Exception {
        AccountTest.signIn("flo@example.org", "pw");
        final ElementCommentActivity comments = openComments();
        assertEquals(View.GONE, comments.findViewById(R.id.comment_register_button).getVisibility());
        assertEquals(2, comments.getCount());
        assertEquals("Paul Vivement samedi.", cell(comments, 0, R.id.comment_poster_name).getText() + " "
                + cell(comments, 0, R.id.comment_text).getText());
        // The stored date is in seconds; multiplying by 1000 gives the milliseconds Date expects,
        // and the row must show that date in the pattern below.
        long paulDate = storedComments().getJSONObject(0).getLong("date") * 1000;
        assertEquals(new SimpleDateFormat("dd/MM/yyyy 'à' HH:mm").format(new Date(paulDate)),
                cell(comments, 0, R.id.comment_date).getText().toString());
        // Paul's name must not use the colour the "Organisation" row uses below.
        assertNotEquals(0xFFFF0000, cell(comments, 0, R.id.comment_poster_name).getCurrentTextColor());
        assertEquals("Organisation", cell(comments, 1, R.id.comment_poster_name).getText().toString());
        assertEquals(0xFFFF0000, cell(comments, 1, R.id.comment_poster_name).getCurrentTextColor());

        EditText field = (EditText) comments.findViewById(R.id.comment_text_edit);
        field.setText("Super salon");
        // Send becomes enabled once the field holds text.
        assertTrue(comments.findViewById(R.id.comment_send_button).isEnabled());
        comments.findViewById(R.id.comment_send_button).performClick();
        // The count reaches 3 only after the back office has stored the comment and the list has
        // reloaded.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return comments.getCount() == 3;
            }
        });
        JSONObject sent = storedComments().getJSONObject(2);
        // The stored comment keeps its text under "texte" and the sender's user id under
        // "utilisateur".
        assertEquals("Super salon " + UserManager.Get(null).getUser().getId(), sent.getString("texte") + " " + sent.getString("utilisateur"));
        assertEquals("Commentaire publié", ShadowToast.getTextOfLatestToast());
        assertEquals("", field.getText().toString());
        assertEquals("Super salon", cell(comments, 2, R.id.comment_text).getText().toString());
        // Type 1 marks the connected user's own comment and type 0 the others; only the own row
        // gets a background on the text's parent.
        assertEquals(0, comments.getItemViewType(0));
        assertEquals(1, comments.getItemViewType(2));
        assertNotNull(((View) cell(comments, 2, R.id.comment_text).getParent()).getBackground());
        assertNull(((View) cell(comments, 0, R.id.comment_text).getParent()).getBackground());
    }

    @Test
    public void closedCommentsStopRefreshing() throws Exception {
        Intent intent = openComments().getIntent();
        // Counts the RefreshTimer threads already running, which include the one from the screen
        // openComments opened. The second screen must add exactly one and remove it once
        // destroyed.
        final int running = refreshTimers();
        ActivityController<ElementCommentActivity> comments = Robolectric.buildActivity(ElementCommentActivity.class, intent).setup();
        assertEquals(running + 1, refreshTimers());
        comments.pause().stop().destroy();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return refreshTimers() == running;
            }
        });
    }

    private static int refreshTimers() {
        int count = 0;
        // getAllStackTraces covers every live thread, so threads with this name started elsewhere
        // are counted too, which is why the test compares counts rather than checking for zero.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("RefreshTimer")) count++;
        }
        return count;
    }

    @Test
    public void visitorWithoutAccountIsOfferedToRegisterAndCommentsOnceConnected() throws Exception {
        ElementCommentActivity comments = openComments();
        assertEquals(View.VISIBLE, comments.findViewById(R.id.comment_register_button).getVisibility());
        comments.findViewById(R.id.comment_register_button).performClick();
        // For a visitor, the register button starts UserConnectActivity.
        Intent register = nextStarted(comments);
        assertEquals(UserConnectActivity.class.getName(), register.getComponent().getClassName());

        AccountTest.signIn("gil@example.org", "pw");
        ((ShadowActivity) Shadow.extract(comments)).receiveResult(register, Activity.RESULT_OK, null);
        assertEquals(View.GONE, comments.findViewById(R.id.comment_register_button).getVisibility());
        assertEquals(View.VISIBLE, comments.findViewById(R.id.comment_text_edit).getVisibility());
    }
}
