/*
 * Lists the protocols that are not yet downloaded and starts a full load when one is tapped, or a
 * shallow load from a context menu that exists only in debug mode. Only one UpdateManager runs at
 * a time: activeLoader is set when a load starts, cleared by either callback, and taps are ignored
 * while it is set. Screen orientation follows the system auto-rotate setting, read at creation and
 * again through an observer that onDestroy unregisters.
 */
package com.draritia.pppbase;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.draritia.paramedicprotocolprovider.R;

public class AddProtocolActivity extends ListActivity implements AdapterView.OnItemClickListener {

    private UpdateManager activeLoader;

    private android.database.ContentObserver rotationObserver;

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DataManager dataManager;
        // DataManager.getInstance throws IllegalStateException before the data layer is
        // initialized; the activity then closes at once instead of building a list with no data.
        try {
            dataManager = DataManager.getInstance();
        } catch (IllegalStateException e) {
            // Just bounce.
            finish();
            return;
        }

        AppUtils.setCurrentActivity(this);

        setContentView(R.layout.addprotocol);

        ListView lv = getListView();
        lv.setTextFilterEnabled(false);

        lv.setOnItemClickListener(this);

        // The context menu offers the shallow load, and it is registered only in debug mode.
        if (AppUtils.isDebugModeActive()) {
            registerForContextMenu(lv);
        }

        setListAdapter(new ProtocolListAdapter(this, R.layout.list_item, dataManager.getProtocolList(),
                dataManager.categories, dataManager.categoriesLong,
                ProtocolListAdapter.FilterMode.SHOW_NOT_DOWNLOADED));

        // A setting of 1 means auto-rotate is on and the full sensor is used; any other value,
        // including the default 0 when the setting is missing, turns the sensor off.
        int wants = android.provider.Settings.System.getInt(this.getContentResolver(),
                android.provider.Settings.System.ACCELEROMETER_ROTATION, 0);
        if (wants == 1) {
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        } else {
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }

        // The observer repeats the same check whenever the setting changes, and it is kept in a
        // field so onDestroy can unregister it.
        this.getContentResolver().registerContentObserver(
                android.provider.Settings.System.getUriFor(
                        android.provider.Settings.System.ACCELEROMETER_ROTATION), true,
                rotationObserver = new android.database.ContentObserver(new android.os.Handler()) {
                    @Override
                    public void onChange(boolean selfChange) {
                        int wants = android.provider.Settings.System.getInt(AddProtocolActivity.this.getContentResolver(),
                                android.provider.Settings.System.ACCELEROMETER_ROTATION, 0);

                        if (wants == 1) {
                            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                        } else {
                            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                        }
                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The field is null when onCreate returned early because DataManager was unavailable.
        if (rotationObserver != null) {
            getContentResolver().unregisterContentObserver(rotationObserver);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        AppUtils.logCallerLocation();

        super.onResume();

        AppUtils.setCurrentActivity(this);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {
        AppUtils.logCallerLocation();

        super.onPause();

        // Cleared on pause and set again in onCreate and onResume, so AppUtils records this
        // activity as current only while it is in the foreground.
        AppUtils.setCurrentActivity(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

        // A load is already in progress, so the tap is dropped rather than starting a second
        // UpdateManager.
        if (activeLoader != null) {
            return;
        }

        ProtocolSet selected = ((ProtocolListAdapter) getListAdapter()).getProtocolAt(position);
        loadProtocol(selected, false);
    }

    private void loadProtocol(ProtocolSet selected, boolean shallow) {
        // Both callbacks clear activeLoader, so a new load is accepted after whichever one
        // UpdateManager calls.
        activeLoader = new UpdateManager(this, new UpdateManager.OnProtocolReadyListener() {
            @Override
            public void onProtocolReady(UpdateManager updater, ProtocolSet result) {
                AppUtils.logCallerLocation();

                activeLoader = null;

                DataManager dataManager = DataManager.getInstance();

                // A shallow load skips selecting the protocol but still saves state and refreshes
                // the list.
                if (!shallow) {
                    dataManager.selectProtocol(result, false);
                }

                dataManager.saveState();

                // A fresh adapter built from the current protocol list reapplies the
                // not-downloaded filter.
                setListAdapter(new ProtocolListAdapter(AddProtocolActivity.this, R.layout.list_item,
                        dataManager.getProtocolList(), dataManager.categories, dataManager.categoriesLong,
                        ProtocolListAdapter.FilterMode.SHOW_NOT_DOWNLOADED));

                // When the loaded data carries a restrictedHash, a password prompt is shown after
                // the list has been refreshed.
                if (result.data.restrictedHash != null) {
                    AppUtils.promptForPassword(R.string.restrictedContentPromptInitial);
                }
            }
        }, new UpdateManager.OnDoneListener() {
            @Override
            public void onDone(UpdateManager updater) {
                AppUtils.logCallerLocation();

                activeLoader = null;
            }
        });

        // activeLoader is assigned before this call, so any tap that arrives while the update runs
        // is already rejected.
        activeLoader.confirmUpdate(selected.protocolId, shallow);
    }

	/*
     * (non-Javadoc)
	 *
	 * @see
	 * android.app.Activity#onCreateContextMenu(android.view.ContextMenu,
	 * android.view.View, android.view.ContextMenu.ContextMenuInfo)
	 */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        android.view.MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.add_context, menu);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        // Same single-load guard as onItemClick, with the row taken from the context menu's
        // adapter position.
        if (item.getItemId() == R.id.context_add_shallow) {
            if (activeLoader != null) {
                return true;
            }
            ProtocolSet selected = ((ProtocolListAdapter) getListAdapter()).getProtocolAt(info.position);
            loadProtocol(selected, true);
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

}
