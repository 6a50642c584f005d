/*
 * Builds a tabbed screen in which each tab keeps its own stack of fragments in stacks, keyed by
 * tab tag, and uses the container and button found at the same index in TABS, CONTAINERS and
 * BUTTONS. onCreate hands DataManager the three root fragments and this activity as observer,
 * pushes each root through showFragment, then shows the Protocols tab and starts DataManager.
 * showFragment pushes and displays a fragment, onBackPressed pops one and redisplays the new top,
 * and onProtocolSetChanged trims a stack back to its root. Only a stack's top fragment sits in its
 * container, because replace swaps the container's content each time.
 */
package com.draritia.pppbase;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.draritia.paramedicprotocolprovider.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The tabbed main screen: the protocol chapters, Favorites and Settings. Each tab keeps its own
 * stack of screens; Back closes the top one.
 */
public class AppContext extends FragmentActivity implements ProtocolObserver {

    static final String PROTOCOLS_TAB = "Protocols";
    static final String FAVORITES_TAB = "Favorites";
    static final String SETTINGS_TAB = "Settings";
    /**
     * The three arrays are parallel: TABS[i] uses container CONTAINERS[i] and button BUTTONS[i],
     * and replace and openScreen depend on that order.
     */
    private static final String[] TABS = {PROTOCOLS_TAB, FAVORITES_TAB, SETTINGS_TAB};
    private static final int[] CONTAINERS = {R.id.protocolsTab, R.id.favoritesTab, R.id.settingsTab};
    private static final int[] BUTTONS = {R.id.protocolsTabButton, R.id.favoritesTabButton, R.id.settingsTabButton};

    /**
     * Element 0 is the tab's root fragment; the last element is the one currently placed in the
     * tab's container.
     */
    private final HashMap<String, ArrayList<Fragment>> stacks = new HashMap<>();
    /**
     * Set only by openScreen; showFragment uses it as the fallback tab and onBackPressed pops its
     * stack.
     */
    private String currentTab;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The tabs are built anew from DataManager's state rather than restored.
        super.onCreate(null);
        setContentView(R.layout.main);
        // Registered here and in onResume and cleared in onPause, so AppUtils dialogs attach to
        // the visible activity.
        AppUtils.setCurrentActivity(this);

        DataManager dataManager = DataManager.getInstance();
        dataManager.protocolView = new ChapterFragment();
        dataManager.favoritesView = new FavoritesFragment();
        dataManager.settingsView = new SettingsFragment();
        dataManager.observer = this;
        dataManager.activity = this;

        Fragment[] roots = {dataManager.protocolView, dataManager.favoritesView, dataManager.settingsView};
        for (int i = 0; i < TABS.length; i++) {
            final String tab = TABS[i];
            roots[i].setArguments(new Bundle());
            if (roots[i] instanceof TabScreen) {
                ((TabScreen) roots[i]).setTabTag(tab);
            }
            // The stack must exist before showFragment, which otherwise falls back to currentTab,
            // null on the first pass, and gets no list.
            stacks.put(tab, new ArrayList<Fragment>());
            // showFragment also switches to this tab, so after the loop Settings is visible until
            // the openScreen call that follows.
            showFragment(roots[i], tab);
            findViewById(BUTTONS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Switching tabs only changes visibility; the tab's stack and its top fragment
                    // stay as they were.
                    openScreen(tab);
                }
            });
        }
        openScreen(PROTOCOLS_TAB);

        // DataManager is started only after its views, observer and activity have been set above.
        dataManager.startUp();
        DataManager.listener.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.setCurrentActivity(this);

        // The download listener refreshes the settings view once a protocol set is ready.
        if (DataManager.getInstance().needsRefresh()) {
            new UpdateManager(this, new UpdateManager.OnProtocolReadyListener() {
                @Override
                public void onProtocolReady(UpdateManager um, ProtocolSet protocolSet) {
                    DataManager.getInstance().settingsView.refresh();
                }
            }, null).startIndexDownload();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // While paused, AppUtils dialogs fall back to the activity held by DataManager.
        AppUtils.setCurrentActivity(null);
    }

    /** Shows the fragment on top of the tab's stack and switches to that tab. */
    void showFragment(Fragment fragment, String tag) {
        // A null or unknown tag means the current tab: showFragment(f, null) while Favorites is
        // shown pushes f onto the Favorites stack.
        if (tag == null || !stacks.containsKey(tag)) tag = currentTab;
        stacks.get(tag).add(fragment);
        replace(tag, fragment);
        openScreen(tag);
    }

    private void replace(String tab, Fragment fragment) {
        // The tab must be one of TABS, because indexOf gives -1 otherwise and the array lookup
        // throws.
        int container = CONTAINERS[java.util.Arrays.asList(TABS).indexOf(tab)];
        // Commits immediately, so the fragment is attached before this returns, and does not throw
        // after the activity's state was saved.
        getSupportFragmentManager().beginTransaction().replace(container, fragment).commitNowAllowingStateLoss();
    }

    void openScreen(String tab) {
        currentTab = tab;
        for (int i = 0; i < TABS.length; i++) {
            // Only the chosen tab's container is shown, and its button is disabled, so tapping the
            // open tab does nothing.
            findViewById(CONTAINERS[i]).setVisibility(TABS[i].equals(tab) ? View.VISIBLE : View.GONE);
            findViewById(BUTTONS[i]).setEnabled(!TABS[i].equals(tab));
        }
    }

    /** Closes the screens opened on top of the tab's first screen. */
    void onProtocolSetChanged(String tag) {
        ArrayList<Fragment> stack = stacks.get(tag);
        // A stack that holds only its root, or no stack for an unknown tag, is left as it is.
        if (stack == null || stack.size() < 2) return;
        while (stack.size() > 1) stack.remove(stack.size() - 1);
        // Puts the root back in the container without changing which tab is visible.
        replace(tag, stack.get(0));
    }

    @Override
    public void onBackPressed() {
        ArrayList<Fragment> stack = stacks.get(currentTab);
        // A stack [chapter, list, page] becomes [chapter, list] with list shown; once only the
        // root remains, Back goes to the default handling.
        if (stack.size() > 1) {
            stack.remove(stack.size() - 1);
            replace(currentTab, stack.get(stack.size() - 1));
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onProtocolSelected(ProtocolSet protocol) {
        if (protocol == null) return;
        openScreen(PROTOCOLS_TAB);
        // After switching to Protocols, a set whose receipt is not yet acknowledged asks for it in
        // a form.
        if (!protocol.isReceiptAcknowledged()) {
            new ReceiptAckForm(protocol).show();
        }
    }
}
