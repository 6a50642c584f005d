/*
 * Shows the downloaded protocol sets in a list built from the DataManager singleton, and rebuilds
 * that list on every resume so sets added in AddProtocolActivity appear on return. Each change
 * this screen makes to DataManager is followed by saveState so that it persists, whether that
 * change is the external-PDF flag or the selected set. A set with an update available goes through
 * an UpdateManager, whose callback selects the updated set and rebuilds the list.
 */
package com.draritia.pppbase;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.draritia.paramedicprotocolprovider.R;

/**
 * Lists the downloaded protocol sets: a tap selects one, or updates it when the server has a newer one. Starts AddProtocolActivity and holds the
 * choice to open PDFs in another app.
 */
public class SettingsFragment extends ListFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings, container, false);
        view.findViewById(R.id.addProtocolButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), AddProtocolActivity.class));
            }
        });
        CheckBox external = view.findViewById(R.id.externalPdfCheckBox);
        // The box is set from the stored flag before its listener is attached, so this initial
        // setChecked neither fires the listener nor triggers a save.
        external.setChecked(DataManager.getInstance().useExternalPDFActivity);
        external.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DataManager dataManager = DataManager.getInstance();
                dataManager.useExternalPDFActivity = isChecked;
                dataManager.saveState();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding here picks up sets that were added while another activity was in front.
        refresh();
    }

    /** Rebuilds the list from DataManager's protocol list. */
    void refresh() {
        // Without an attached activity there is no context for the adapter, so the call does
        // nothing.
        if (getActivity() == null) return;
        DataManager dataManager = DataManager.getInstance();
        // Later taps resolve positions through this adapter's getProtocolAt, so the rows follow
        // the SHOW_DOWNLOADED mode and not raw list indexes.
        setListAdapter(new ProtocolListAdapter(getActivity(), R.layout.list_item, dataManager.getProtocolList(),
                dataManager.categories, dataManager.categoriesLong, ProtocolListAdapter.FilterMode.SHOW_DOWNLOADED));
    }

    /** A tap selects the set; a set with an update available is updated first. */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        ProtocolSet protocol = ((ProtocolListAdapter) getListAdapter()).getProtocolAt(position);
        if (protocol.updateAvailable) {
            // The update is fetched by the set's protocolId; selection and saving wait for the
            // listener, so nothing changes until it reports a ready set.
            new UpdateManager(getActivity(), new UpdateManager.OnProtocolReadyListener() {
                @Override
                public void onProtocolReady(UpdateManager um, ProtocolSet updated) {
                    DataManager dataManager = DataManager.getInstance();
                    // The set handed back by the update is the one selected, not the tapped one,
                    // and refresh redraws the rows from the new state.
                    dataManager.selectProtocol(updated, true);
                    dataManager.saveState();
                    refresh();
                }
            }, null).startAdd(protocol.protocolId);
        } else if (protocol.ensureLoaded()) {
            // Reached only when ensureLoaded returns true; a set that fails to load stays
            // unselected and nothing is saved.
            DataManager dataManager = DataManager.getInstance();
            dataManager.selectProtocol(protocol, false);
            dataManager.saveState();
        }
    }
}
