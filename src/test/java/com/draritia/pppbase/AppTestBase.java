package com.draritia.pppbase;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.draritia.paramedicprotocolprovider.R;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.ProtocolServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stub server on a copy of stubs/data and drives the app from its launcher.
 */
public abstract class AppTestBase {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    protected File data;
    protected ProtocolServer server;
    protected ActivityController<TabsFragmentActivityLicensed> controller;

    @Before
    public void startServer() throws Exception {
        data = temp.newFolder("data");
        FileUtils.copyDirectory(new File("stubs/data"), data);
        server = new ProtocolServer(data, 0);
        server.start();
        System.setProperty("protocolServer", server.getUrl());
        System.setProperty("receiptServer", server.getUrl());
    }

    @After
    public void stopServer() {
        server.stop();
        AppUtils.targetId = null;
        AppUtils.setDebugMode(0);
        AppUtils.setCurrentActivity(null);
    }

    /** Starts the launcher activity and waits for the index refresh. */
    protected TabsFragmentActivityLicensed launch() {
        controller = Robolectric.buildActivity(TabsFragmentActivityLicensed.class).setup();
        waitFor(() -> !DataManager.getInstance().needsRefresh() || dialogTexts().contains("Terms of Service"));
        return controller.get();
    }

    /** Accepts the terms of service when they are showing. */
    protected static void acceptTerms() {
        if (dialogTexts().contains("Terms of Service")) clickDialogButton("Accept");
    }

    /** Adds a set the way a user does: Settings, Add Protocols, tap it, accept the terms. */
    protected ProtocolSet addSet(String label) {
        acceptTerms();
        TabsFragmentActivityLicensed main = controller.get();
        main.findViewById(R.id.settingsTabButton).performClick();
        main.findViewById(R.id.addProtocolButton).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<AddProtocolActivity> add = Robolectric.buildActivity(AddProtocolActivity.class, intent).setup();
        tapItem(add.get().getListView(), label);
        clickDialogButton("Accept");
        waitFor(() -> AppUtils.getActiveProtocol() != null && AppUtils.getActiveProtocol().toString().equals(label));
        add.pause().stop().destroy();
        controller.pause().resume();
        return AppUtils.getActiveProtocol();
    }

    /** The screen on top of a tab of the main activity. */
    protected android.support.v4.app.Fragment top(int tab) {
        return controller.get().getSupportFragmentManager().findFragmentById(tab);
    }

    /** Taps the list item whose text contains the label. */
    protected static void tapItem(ListView list, String label) {
        list.performItemClick(null, position(list, label), 0);
        ShadowLooper.idleMainLooper();
    }

    protected static int position(ListView list, String label) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (texts(list.getAdapter().getView(i, null, list)).contains(label)) return i;
        }
        throw new AssertionError(label + " not in the list");
    }

    /** A context menu item chosen on the list item at that position. */
    protected static android.view.MenuItem contextItem(int id, final int position) {
        return new org.robolectric.fakes.RoboMenuItem(id) {
            @Override
            public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
                return new android.widget.AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        };
    }

    /** Idles the main looper until the condition holds, failing after 20 seconds. */
    protected static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                ShadowLooper.idleMainLooper();
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Titles and messages of the dialogs shown so far that are still showing. */
    protected static String dialogTexts() {
        StringBuilder out = new StringBuilder();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) out.append(texts(dialog.getWindow().getDecorView())).append('\n');
        }
        return out.toString();
    }

    /** The texts of the visible views below the view, one a line. */
    protected static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            if (list.getAdapter() != null) {
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    out.append(texts(list.getAdapter().getView(i, null, list)));
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** Clicks the button with that text in the newest showing dialog that has one. */
    protected static void clickDialogButton(String text) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (!dialogs.get(i).isShowing()) continue;
            for (View v : AppUtils.collectViews(dialogs.get(i).getWindow().getDecorView())) {
                if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) {
                    v.performClick();
                    ShadowLooper.idleMainLooper();
                    return;
                }
            }
        }
        throw new AssertionError("No dialog button " + text + " in:\n" + dialogTexts());
    }
}
