/*
 * Checks login, the ticket list and a ticket's articles against the local helpdesk server from
 * AppHost. Tests cover a good login, a wrong password, no answer or a 500 answer, remembered
 * credentials, and the list rows and their extras. They also cover how articles are shown, and
 * what happens when the article answer carries no data. logIn returns once login finishes or a
 * toast appears, and waitFor runs the looper until background answers arrive.
 */
package com.fenneren.lintascare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.fenneren.lintascare.model.Share;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTicketsTest extends AppHost {

    @Test
    public void loginOpensMainWithTheCustomersMail() throws Exception {
        LoginActivity login = logIn("alice", "wonder&land");
        assertTrue(login.isFinishing());
        // A good login stores the customer id from the server in the session.
        assertEquals("ACME", new Share(app).getSession("CustomerID"));
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The intent that login started is reused, so Main's header shows the display address
        // saved at login.
        assertEquals("Alice Smith <alice@acme.example>", text(open(MainActivity.class, next).findViewById(R.id.loginName)));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        LoginActivity login = logIn("alice", "guess");
        assertEquals("Login failed: wrong user or password", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        // Logged stays unset after a failed login and reads back as an empty string.
        assertEquals("", new Share(app).getSession("Logged"));
    }

    @Test
    public void serverNotAnsweringOrFailingIsAFailedResult() throws Exception {
        // With the server stopped, the connection is refused, and the exception text becomes the
        // toast.
        server.stop();
        LoginActivity login = logIn("alice", "wonder&land");
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("java.net.ConnectException"));
        assertFalse(login.isFinishing());

        ShadowToast.reset();
        // Requests now go to a server that answers every request with status 500 and an empty
        // body; the app turns that status into its own toast.
        answerAll(500, "");
        assertFalse(logIn("alice", "wonder&land").isFinishing());
        assertEquals("Server error 500", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rememberedLoginFillsTheFieldsAndALoggedInStartGoesToMain() throws Exception {
        LoginActivity login = open(LoginActivity.class);
        CheckBox remember = login.findViewById(R.id.cbxRememberMe);
        // Clicks only when unchecked, so remember-me ends up on whatever its default is.
        if (!remember.isChecked()) remember.performClick();
        logIn(login, "alice", "wonder&land");
        shadowOf(app).clearNextStartedActivities();

        LoginActivity again = open(LoginActivity.class);
        // With a stored login, LoginActivity finishes at once and starts Main.
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());

        open(MainActivity.class).findViewById(R.id.imgAction).performClick();
        // The neutral button logs out while keeping the remembered fields, so a later login screen
        // stays open with them filled in.
        press(AlertDialog.BUTTON_NEUTRAL);
        LoginActivity later = open(LoginActivity.class);
        assertFalse(later.isFinishing());
        assertEquals("alice", text(later.findViewById(R.id.editTextUsername)));
        assertEquals("wonder&land", text(later.findViewById(R.id.editTextPassword)));
        assertTrue(((CheckBox) later.findViewById(R.id.cbxRememberMe)).isChecked());
    }

    @Test
    public void ticketListShowsTheCustomersTicketsAndOpensOne() throws Exception {
        ListView list = openTicketList();
        // Only the two tickets of the logged-in customer are listed.
        assertEquals(2, list.getAdapter().getCount());

        View open = list.getAdapter().getView(0, null, list);
        assertEquals("Printer jams", text(open.findViewById(R.id.textSubject)));
        // The ticket number is shown after "#", and the owner after "/ "; a ticket with no owner
        // shows "Unassigned".
        assertEquals("#2026120110000011", text(open.findViewById(R.id.textTicket)));
        assertEquals("/ jdoe", text(open.findViewById(R.id.textEngineer)));
        // Status and priority appear as background colours from the color resources.
        assertEquals(app.getColor(R.color.colorState2), ((ColorDrawable) open.findViewById(R.id.textStatus).getBackground()).getColor());
        assertEquals(app.getColor(R.color.colorPriority2), ((ColorDrawable) open.findViewById(R.id.textPriority).getBackground()).getColor());

        View unowned = list.getAdapter().getView(1, null, list);
        assertEquals("/ Unassigned", text(unowned.findViewById(R.id.textEngineer)));
        assertEquals(app.getColor(R.color.colorState1), ((ColorDrawable) unowned.findViewById(R.id.textStatus).getBackground()).getColor());

        // Clicking a row must pass the ticket id, ticket number and status as extras.
        list.performItemClick(open, 0, 0);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(TicketListArticleActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("1", intent.getStringExtra(TicketListActivity.EXTRA_TICKET));
        assertEquals("2026120110000011", intent.getStringExtra(TicketListActivity.EXTRA_MESSAGE));
        assertEquals("open", intent.getStringExtra(TicketListActivity.EXTRA_STATUS));
    }

    @Test
    public void articlesOfTheTicketShowSenderAndBody() throws Exception {
        ListView list = openTicketList();
        list.performItemClick(null, 0, 0);
        Intent intent = shadowOf(app).getNextStartedActivity();
        TicketListArticleActivity ticket = open(TicketListArticleActivity.class, intent);
        // The title is "Ticket#" followed by the ticket number.
        assertEquals("Ticket#2026120110000011", text(ticket.findViewById(R.id.textView)));
        assertEquals("Printer jams", text(ticket.findViewById(R.id.textSubject)));

        ListView articles = ticket.findViewById(R.id.lstArticle);
        waitFor(() -> articles.getAdapter() != null);
        assertEquals(2, articles.getAdapter().getCount());
        View first = articles.getAdapter().getView(0, null, articles);
        assertEquals("Alice Smith", text(first.findViewById(R.id.articleFrom)));
        assertEquals("User", text(first.findViewById(R.id.articleSenderType)));
        // Here the body holds a real newline, because the server stored it that way.
        assertEquals("The printer on floor 2 jams on every page.\nPlease help!", text(first.findViewById(R.id.articleMessage)));
        View second = articles.getAdapter().getView(1, null, articles);
        assertEquals("Staff", text(second.findViewById(R.id.articleSenderType)));
        assertEquals("We replace the roller today & let you know.", text(second.findViewById(R.id.articleMessage)));

        // An answer of "{}" carries no Result and no Data, so the screen must set no adapter.
        answerAll(200, "{}");
        ListView none = open(TicketListArticleActivity.class, intent).findViewById(R.id.lstArticle);
        // The wait is for the progress dialog to close, since an adapter never comes.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertNull(none.getAdapter());
    }

    private ListView openTicketList() throws Exception {
        logIn("alice", "wonder&land");
        shadowOf(app).clearNextStartedActivities();
        ListView list = open(TicketListActivity.class).findViewById(R.id.lstMenu);
        waitFor(() -> list.getAdapter() != null);
        return list;
    }
}
