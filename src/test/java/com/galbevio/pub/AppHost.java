/*
 * Launches MainActivity once under Robolectric and prints a text snapshot of what the user would
 * see first: the activity, its WebView URL, its visible buttons, and the latest toast and dialog.
 * It starts TaxiCompanyServer itself, or reuses one already bound to the port.
 */
package com.galbevio.pub;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.BindException;
import java.util.ArrayList;
import java.util.List;

import taxicompany.TaxiCompanyServer;

/**
 * The start of the app, with Robolectric as its device: starts the back-end stand-in (unless one
 * already listens on its port), launches MainActivity as the launcher does and prints its first
 * screen. Not a test: run it with mvn test -Dtest=AppHost.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() throws Exception {
        TaxiCompanyServer server = null;
        try {
            // A BindException leaves server null, so the server is stopped at the end only if this
            // method started it.
            server = new TaxiCompanyServer(TaxiCompanyServer.PORT);
        } catch (BindException e) {
            System.out.println("Using the back end already on port " + TaxiCompanyServer.PORT);
        }
        // setup takes the activity through create, start, resume and visible, as a launcher tap
        // does.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Screen:  " + main.getClass().getSimpleName()
                + (main.isFinishing() ? " (finishing)" : ""));
        System.out.println("main_web: " + shadowOf((WebView) main.findViewById(R.id.main_web)).getLastLoadedUrl());
        System.out.println("Buttons: " + visibleButtons(main.getWindow().getDecorView()));
        System.out.println("Toast:   " + ShadowToast.getTextOfLatestToast());
        // getLatestAlertDialog returns the last dialog ever built, which may be dismissed already
        // or null, so it is printed only while it is showing.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:  " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
        }
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Walks the view tree depth first. A view that is not VISIBLE ends its branch, since its
     * children cannot be seen either. Each button is named by its resource entry name, followed by
     * its text in quotes.
     */
    private static List<String> visibleButtons(View view) {
        List<String> names = new ArrayList<String>();
        if (view.getVisibility() != View.VISIBLE) {
            return names;
        }
        if (view instanceof Button) {
            names.add(view.getResources().getResourceEntryName(view.getId()) + " \"" + ((Button) view).getText() + "\"");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                names.addAll(visibleButtons(((ViewGroup) view).getChildAt(i)));
            }
        }
        return names;
    }
}
