package com.fenneren.lintascare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The start. Robolectric, the host here, launches the manifest's MAIN/LAUNCHER activity as a device would, with
 * the helpdesk stand-in (stubs/) behind the app's URLs, and prints what the screen shows. With -Duser=..
 * -Dpassword=.. it logs in on that screen and prints what follows. Run: mvn test -Dtest=Start (see README).
 */
public class Start extends AppHost {

    @Test
    public void launch() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = show(launcher);
        if (System.getProperty("user") != null) {
            logIn((LoginActivity) screen, System.getProperty("user"), System.getProperty("password", ""));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) show(next);
            else System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static Activity show(Intent intent) throws Exception {
        Activity screen = open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        System.out.println("== " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
        return screen;
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 || text.getHint() == null ? text.getText().toString() : "(" + text.getHint() + ")";
            if (view instanceof CheckBox) shown = (((CheckBox) view).isChecked() ? "[x] " : "[ ] ") + shown;
            if (!shown.isEmpty()) System.out.println(shown);
        }
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) print(list.getAdapter().getView(i, null, list));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
