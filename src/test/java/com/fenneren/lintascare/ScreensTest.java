/*
 * Checks screens that need little or no server work: the main menu, the leave dialog, the helpdesk
 * contact rows, an empty login, the plus button on the ticket list, the About version row, and the
 * GET URL that PrefManager builds. Session values are set directly through Share wherever a full
 * login is not needed.
 */
package com.fenneren.lintascare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;

import com.fenneren.lintascare.manager.PrefManager;
import com.fenneren.lintascare.model.Share;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ScreensTest extends AppHost {

    @Test
    public void mainMenuShowsTheUserAndOpensEachScreen() {
        // Setting Logged in the session is enough for Main to show the user; no request is made.
        new Share(app).setSession("Logged", "Alice Smith <alice@acme.example>");
        MainActivity main = open(MainActivity.class);
        assertEquals("Alice Smith <alice@acme.example>", text(main.findViewById(R.id.loginName)));

        ListView menu = main.findViewById(R.id.lstMenu);
        // Menu positions 0 to 3 open these screens in this order.
        Class<?>[] screens = {CreateTicketActivity.class, TicketListActivity.class, HelpdeskActivity.class, AboutActivity.class};
        for (int i = 0; i < screens.length; i++) {
            menu.performItemClick(null, i, i);
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void leaveDialogCancelsExitsOrLogsOut() {
        Share share = new Share(app);
        share.setSession("Remember", "false");
        share.setSession("Username", "alice");
        share.setSession("Logged", "Alice Smith <alice@acme.example>");
        MainActivity main = open(MainActivity.class);

        // The back key opens the same leave dialog; its negative button only cancels.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());

        main.findViewById(R.id.imgAction).performClick();
        // With Remember set to false, the positive button exits and clears both Logged and
        // Username, and starts no screen.
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
        assertEquals("", share.getSession("Logged"));
        assertEquals("", share.getSession("Username"));
        assertNull(shadowOf(main).getNextStartedActivity());

        share.setSession("Remember", "true");
        share.setSession("Username", "alice");
        share.setSession("Logged", "Alice Smith <alice@acme.example>");
        MainActivity again = open(MainActivity.class);
        again.findViewById(R.id.imgAction).performClick();
        // With Remember set to true, the neutral button returns to LoginActivity, clears Logged
        // and keeps Username.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(again.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", share.getSession("Logged"));
        assertEquals("alice", share.getSession("Username"));
    }

    @Test
    public void helpdeskRowsMailAndDial() {
        HelpdeskActivity helpdesk = open(HelpdeskActivity.class);
        ListView list = helpdesk.findViewById(R.id.lstMenu);
        // The rows in order are one mail address and two phone numbers.
        String[] actions = {Intent.ACTION_SENDTO, Intent.ACTION_DIAL, Intent.ACTION_DIAL};
        String[] addresses = {"mailto:helpdesk@support.example", "tel:0215550100", "tel:0215550199"};
        for (int i = 0; i < actions.length; i++) {
            list.performItemClick(null, i, i);
            Intent intent = shadowOf(helpdesk).getNextStartedActivity();
            assertEquals(actions[i], intent.getAction());
            assertEquals(addresses[i], intent.getDataString());
        }
    }

    @Test
    public void loginWithoutUserAsksForOne() {
        LoginActivity login = open(LoginActivity.class);
        // An empty user name is stopped with a toast before any request is made or any screen is
        // started.
        click(login, "Login");
        assertEquals("Need User!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void ticketListPlusOpensCreateTicket() throws Exception {
        logIn("alice", "wonder&land");
        shadowOf(app).clearNextStartedActivities();
        TicketListActivity tickets = open(TicketListActivity.class);
        waitFor(() -> ((ListView) tickets.findViewById(R.id.lstMenu)).getAdapter() != null);
        // The plus icon in the list header opens the ticket form.
        tickets.findViewById(R.id.imgAction).performClick();
        assertEquals(CreateTicketActivity.class.getName(), shadowOf(tickets).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutShowsTheInstalledVersion() {
        AboutActivity about = open(AboutActivity.class);
        ListView list = about.findViewById(R.id.lstMenu);
        // Row 0 shows the installed versionName.
        assertEquals("1.0", text(list.getAdapter().getView(0, null, list).findViewById(R.id.txtMenuDesc)));
    }

    @Test
    public void setUrlRequestBuildsTheGetForm() throws Exception {
        // Each pair is decoded and collected in a set, so pair order and the encoding style do not
        // matter.
        String url = new PrefManager(app).setUrlRequest("alice", "wonder&land", "TicketCustOverview", "{\"CustomerUserID\":\"alice\"}");
        assertTrue(url.startsWith("https://api.example/otrs/json-Cust.pl?"));
        Set<String> pairs = new HashSet<>();
        // An unencoded "&" in the password would split into an extra pair, and the set would not
        // match.
        for (String pair : url.substring(url.indexOf('?') + 1).split("&")) pairs.add(URLDecoder.decode(pair, "UTF-8"));
        assertEquals(new HashSet<>(Arrays.asList("User=alice", "Password=wonder&land", "Object=iPhoneObject",
                        "Method=TicketCustOverview", "Data={\"CustomerUserID\":\"alice\"}")), pairs);
    }
}
