/*
 * Drives the ticket form and the About update check end to end against the local helpdesk server
 * from AppHost, then reads server.data to see what actually arrived. A saved ticket is checked at
 * the server, in the list and in its article view. Attachments are checked for listing, size
 * label, delete and upload, and for refusal when they exceed two MiB in total or have no readable
 * file. Each test logs in first, because requests use the session credentials, and waits on the
 * main looper for the background answers.
 */
package com.fenneren.lintascare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.fenneren.lintascare.model.Share;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Every test gets a fresh server from AppHost. server.data holds the records the server keeps, so
 * assertions read it to see what the app sent.
 */
public class CreateTicketTest extends AppHost {

    @Test
    public void savedTicketIsCreatedAtTheServerAndShown() throws Exception {
        CreateTicketActivity create = openCreateTicket();
        Spinner to = create.findViewById(R.id.eTo);
        Spinner priority = create.findViewById(R.id.ePriority);
        // The From spinner shows the display address that login stored in the session.
        assertEquals("Alice Smith <alice@acme.example>", ((Spinner) create.findViewById(R.id.eFrom)).getSelectedItem().toString());
        // Queue names come back in alphabetical order, and the priority spinner defaults to "3
        // normal".
        assertEquals("[Hardware, Postmaster, Software]", items(to));
        assertEquals("3 normal", priority.getSelectedItem().toString());

        // Position 0 is "Hardware", which must reach the server as QueueID "2". This checks that
        // the shown name is turned back into the right id.
        to.setSelection(0);
        // Priority position 1 is expected to arrive as "2 critical".
        priority.setSelection(1);
        ((EditText) create.findViewById(R.id.eSubject)).setText("Broken screen & keys");
        ((EditText) create.findViewById(R.id.eText)).setText("It flickers.\nSince Monday.");
        click(create, "Save");
        // Saving runs in the background, so this polls until the success dialog's message starts
        // with "[Ticket#".
        waitFor(() -> dialogMessage().startsWith("[Ticket#"));

        // Index 3 is where the new ticket lands, after the tickets the server already holds.
        JSONObject ticket = server.data.getJSONArray("tickets").getJSONObject(3);
        assertEquals("2", ticket.getString("QueueID"));
        assertEquals("2 critical", ticket.getString("Priority"));
        // The newline in the text is sent as "<br/>". The "&" in the subject comes through
        // unchanged at the server and in the dialog.
        assertEquals("It flickers.<br/>Since Monday.", ticket.getJSONArray("Articles").getJSONObject(0).getString("Body"));
        // The success message is "[Ticket#" followed by the server's ticket number, "] " and the
        // subject.
        assertEquals("[Ticket#" + ticket.getString("TicketNumber") + "] Broken screen & keys", dialogMessage());
        press(AlertDialog.BUTTON_POSITIVE);
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The flag is tested as a bit, so other flags on the same intent do not matter.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        ListView list = open(TicketListActivity.class).findViewById(R.id.lstMenu);
        waitFor(() -> list.getAdapter() != null);
        // Position 2 is the new ticket, after the customer's two existing ones.
        assertEquals("Broken screen & keys", text(list.getAdapter().getView(2, null, list).findViewById(R.id.textSubject)));
        // Passing a null view still fires the item listener. The intent it starts is then handed
        // to the article screen.
        list.performItemClick(null, 2, 2);
        ListView articles = open(TicketListArticleActivity.class, shadowOf(app).getNextStartedActivity()).findViewById(R.id.lstArticle);
        waitFor(() -> articles.getAdapter() != null);
        // The article view shows the stored body as is, with "<br/>" still in the text.
        assertEquals("It flickers.<br/>Since Monday.", text(articles.getAdapter().getView(0, null, articles).findViewById(R.id.articleMessage)));

        // There is no waitFor here, so a second create screen must have its queues and default
        // priority filled as soon as setup returns.
        CreateTicketActivity again = open(CreateTicketActivity.class);
        assertEquals("[Hardware, Postmaster, Software]", items(again.findViewById(R.id.eTo)));
        assertEquals("3 normal", ((Spinner) again.findViewById(R.id.ePriority)).getSelectedItem().toString());
    }

    @Test
    public void attachmentsAreListedDeletedAndSent() throws Exception {
        CreateTicketActivity create = openCreateTicket();
        // The content is seeded by its size, so the same size always yields the same bytes.
        byte[] scan = bytes(5000);
        pick(create, image("photo.png", bytes(3000)), 1);
        pick(create, image("scan.png", scan), 2);

        ListView attached = create.findViewById(R.id.listAttach);
        View first = attached.getChildAt(0);
        // The pattern allows extra characters between the base name and ".png".
        assertTrue(text(first.findViewById(R.id.txtTitle)).matches("photo.*\\.png"));
        // 3000 bytes shows as "3.0 kB", meaning the label divides by 1000; dividing by 1024 would
        // give 2.9.
        assertEquals("3.0 kB", text(first.findViewById(R.id.txtDesc)));
        // Deleting the first row drops the button label to one attachment. Only the scan should
        // reach the server.
        first.findViewById(R.id.btnDelete).performClick();
        assertEquals("Attachment (1)", text(create.findViewById(R.id.bAttach)));

        ((EditText) create.findViewById(R.id.eSubject)).setText("Scan attached");
        click(create, "Save");
        waitFor(() -> dialogMessage().startsWith("[Ticket#"));
        JSONArray attachments = server.data.getJSONArray("tickets").getJSONObject(3).getJSONArray("Articles").getJSONObject(0)
                .getJSONArray("Attachments");
        assertEquals(1, attachments.length());
        JSONObject sent = attachments.getJSONObject(0);
        assertTrue(sent.getString("Filename").matches("scan.*\\.png"));
        assertEquals("image/png", sent.getString("ContentType"));
        // The server's stored content is compared byte for byte with what was picked.
        assertArrayEquals(scan, (byte[]) sent.get("Content"));
    }

    @Test
    public void attachmentsOverTwoMiBInAllOrWithoutAReadableFileAreRefused() throws Exception {
        CreateTicketActivity create = openCreateTicket();
        // 1500 KiB fits under the limit. Adding 700 KiB would make 2200 KiB, over 2048 KiB in
        // total, so that pick must be refused.
        pick(create, image("large.png", bytes(1500 * 1024)), 1);
        create.findViewById(R.id.bAttach).performClick();
        // The result is delivered directly instead of through pick, because pick waits for a count
        // that must not rise here.
        shadowOf(create).receiveResult(shadowOf(create).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(image("more.png", bytes(700 * 1024))));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Can't attach file over"));
        assertEquals("Attachment (1)", text(create.findViewById(R.id.bAttach)));

        Robolectric.setupContentProvider(Cloud.class, "cloud");
        // There are two unreadable cases: a media store entry whose file was never written, and a
        // cloud Uri whose row holds no path.
        for (Uri unreadable : new Uri[] {image("gone.png", null), Uri.parse("content://cloud/1")}) {
            // The toast is reset on each round so that waitFor sees only this round's refusal.
            ShadowToast.reset();
            create.findViewById(R.id.bAttach).performClick();
            shadowOf(create).receiveResult(shadowOf(create).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(unreadable));
            waitFor(() -> ShadowToast.getLatestToast() != null);
            assertEquals("Can't attach this file", ShadowToast.getTextOfLatestToast());
            assertEquals("Attachment (1)", text(create.findViewById(R.id.bAttach)));
        }
    }

    @Test
    public void aboutDownloadsTheNewerVersionForTheInstaller() throws Exception {
        logIn("alice", "wonder&land");
        // Clears the Main start left by login, so the later peek sees only the installer intent.
        shadowOf(app).clearNextStartedActivities();
        AboutActivity about = open(AboutActivity.class);
        ListView list = about.findViewById(R.id.lstMenu);
        // Position 1 is the "Check for update" row.
        list.performItemClick(null, 1, 1);
        // The server reports version 1.1 with a VersionCode above the installed one, so the update
        // dialog appears.
        waitFor(() -> dialogMessage().startsWith("Version 1.1"));
        press(AlertDialog.BUTTON_POSITIVE);
        // The download runs in the background, so this waits until an activity start shows up.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);

        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file saved on external storage as LintasCare.apk must match
        // target/lintascare-res.apk byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("target/lintascare-res.apk").toPath()),
                Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "LintasCare.apk").toPath()));

        // A server VersionCode of 1 is not greater than the installed code, so the next check
        // reports the latest version.
        server.data.getJSONObject("version").put("VersionCode", "1");
        list.performItemClick(null, 1, 1);
        waitFor(() -> "You have the latest version.".equals(dialogMessage()));

        // A wrong stored password makes the server answer "failed", and its Message becomes the
        // toast.
        new Share(app).setSession("Password", "changed");
        ShadowToast.reset();
        list.performItemClick(null, 1, 1);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Login failed: wrong user or password", ShadowToast.getTextOfLatestToast());
    }

    private CreateTicketActivity openCreateTicket() throws Exception {
        logIn("alice", "wonder&land");
        shadowOf(app).clearNextStartedActivities();
        CreateTicketActivity create = open(CreateTicketActivity.class);
        waitFor(() -> ((Spinner) create.findViewById(R.id.eTo)).getAdapter() != null
                && ((Spinner) create.findViewById(R.id.ePriority)).getAdapter() != null);
        return create;
    }

    private static String dialogMessage() {
        // String.valueOf turns a missing message into "null", so polling with startsWith never
        // hits a null message.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private static String items(Spinner spinner) {
        // Lists every entry's toString in adapter order, not only the selected one.
        String[] items = new String[spinner.getCount()];
        for (int i = 0; i < items.length; i++) items[i] = spinner.getItemAtPosition(i).toString();
        return Arrays.toString(items);
    }

    private static byte[] bytes(int size) {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    /** A picture in the host's media store, as a camera leaves it, and the mime map that Robolectric leaves empty. */
    private Uri image(String name, byte[] bytes) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (Cursor cursor = app.getContentResolver().query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
            cursor.moveToFirst();
            File file = new File(cursor.getString(0));
            file.getParentFile().mkdirs();
            if (bytes != null) Files.write(file.toPath(), bytes);
        }
        // The ContentType "image/png" checked at the server depends on this extension mapping.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        return uri;
    }

    /** A picture provider that keeps no file path, as cloud storage answers. */
    public static class Cloud extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Returns one row of nulls for whatever columns are asked, so the path column reads
            // null.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[projection.length]);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // A type is still reported, so the missing path is the only reason this file cannot be
            // read.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** Attachment button, then the gallery hands the image back; waits until it is listed. */
    private void pick(CreateTicketActivity create, Uri image, int count) throws Exception {
        // Pressing the button must start ACTION_PICK on the external images store; the picked Uri
        // is then returned as its result.
        create.findViewById(R.id.bAttach).performClick();
        Intent pickIntent = shadowOf(create).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pickIntent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pickIntent.getData());
        shadowOf(create).receiveResult(pickIntent, Activity.RESULT_OK, new Intent().setData(image));
        // Waits for the label to reach count, since reading the picked file happens in the
        // background.
        waitFor(() -> text(create.findViewById(R.id.bAttach)).equals("Attachment (" + count + ")"));
        ListView attached = create.findViewById(R.id.listAttach);
        // The ListView makes no child views until it has a size. Without this layout call,
        // getChildAt would return null.
        attached.layout(0, 0, 480, 800);
        assertNotNull(attached.getChildAt(count - 1));
    }
}
