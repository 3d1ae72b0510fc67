/*
 * Shows a read-only list of storage-card figures for the device named in the fragment's arguments.
 * onCreate looks the device up through MonitorManager and fills the adapter with four string ids,
 * one per row. onCreateView gives the adapter its inflater and builds a white ListView over it.
 * The adapter reads _deviceInfo.cardInfo each time it binds a row, so each row shows the value
 * present at that moment.
 */
package cn.fensadex.monitor;

import android.graphics.Color;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.fensadex.common.BaseFragment;

/**
 * Shows the device's storage card: capacity, free space, recording hours left and state.
 * ICameraDriver has no save call for CardBean, so this screen only shows it.
 */
public class CardFragment extends BaseFragment
{
    /**
     * Rows are string resource ids; the card strings are not in this package's R.
     */
    private ArrayAdapter<Integer> _adapter = new ArrayAdapter<Integer>() {
        @Override
        public boolean isEnabled(int position) {
            // Every row is disabled, so no row reacts to taps.
            return false;
        }

        @Override
        public void viewInitialize(ItemHolder holder, Integer item) {
            // _deviceInfo is set in onCreate, which runs before any row is bound.
            CardBean card = _deviceInfo.cardInfo;
            holder.title.setText(item);
            holder.status.setVisibility(View.GONE);
            // Rows are told apart by string id. The Integer is unboxed against the int constant,
            // so this compares values.
            if (item == cn.fensadex.common.R.string.card_total) {
                // total is passed to formatFileSize as a byte count, as is free below.
                holder.summary.setText(Formatter.formatFileSize(getActivity(), card.total));
            } else if (item == cn.fensadex.common.R.string.card_free) {
                holder.summary.setText(Formatter.formatFileSize(getActivity(), card.free));
            } else if (item == R.string.str_timeleft) {
                // The time left is shown as the plain number.
                holder.summary.setText("" + card.timer);
            } else if (item == cn.fensadex.common.R.string.card_state) {
                // Bit 0 says a card is in place and bit 4 that it is recording.
                if ((card.status & 0x10) != 0)
                    holder.summary.setText(cn.fensadex.common.R.string.card_recording);
                else if ((card.status & 0x01) != 0)
                    holder.summary.setText(cn.fensadex.common.R.string.card_in);
                else
                    holder.summary.setText(R.string.nothing);
            }
        }
    };
    private MonitorDevice _deviceInfo = null;

    /**
     * The empty constructor lets the system recreate the fragment from its saved state.
     */
    public CardFragment() { }

    public CardFragment(String device) {
        // Stored through MonitorManager.putDeviceArgument and read back by getDeviceArgument in
        // onCreate.
        MonitorManager.putDeviceArgument(this, device);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The options menu is turned on only so onCreateOptionsMenu can clear it, keeping earlier
        // items off this screen.
        setHasOptionsMenu(true);

        _deviceInfo = MonitorManager.getDeviceArgument(this);

        _adapter.add(cn.fensadex.common.R.string.card_total);
        _adapter.add(cn.fensadex.common.R.string.card_free);
        _adapter.add(R.string.str_timeleft);
        _adapter.add(cn.fensadex.common.R.string.card_state);
        setTitle(R.string.conf_card);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The adapter needs the inflater before the list asks it for any row.
        _adapter.setInflater(inflater);

        ListView lview = new ListView(inflater.getContext());
        lview.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        lview.setBackgroundColor(Color.WHITE);
        lview.setAdapter(_adapter);
        return lview;
    }
}
