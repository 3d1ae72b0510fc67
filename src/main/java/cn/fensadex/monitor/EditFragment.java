/*
 * Shows the settings menu for one camera device as a list whose rows are string resource ids,
 * chosen in onCreate from the driver's feature bits. Tapping a row opens a sub-fragment for that
 * device, flips the status LED, or opens a rename dialog. The remove and reboot rows are buttons
 * that open confirm dialogs. _currentItem records which action is pending, and both onDialogSubmit
 * and onResult branch on it to make the driver call and handle its result. The one-argument
 * constructor hands over the device id, and onCreate reads the device back before any view is
 * built.
 */
package cn.fensadex.monitor;

import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import cn.fensadex.common.BaseFragment;
import cn.fensadex.common.CommonTool;
import cn.fensadex.common.EventBus;
import cn.fensadex.common.IAsyncResult;

public class EditFragment extends BaseFragment implements
        View.OnClickListener, IAsyncResult {

    /**
     * Each row is an Integer string resource id, and == against an R.string constant unboxes it,
     * so rows compare by value. Remove and reboot rows are drawn as buttons; all others are icon,
     * title, value and status rows.
     */
    private ArrayAdapter<Integer> _adapter =
            new ArrayAdapter<Integer>() {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    Integer item = getItem(position);
                    if (item == R.string.conf_remove || item == R.string.conf_reboot)
                        return createButton(convertView, item, parent);
                    return super.getView(position, convertView, parent);
                }

                @Override
                public int getViewTypeCount() {
                    // Two view types keep recycled button views and plain row views apart, so
                    // getItemViewType must only ever return 0 or 1.
                    return 2;
                }

                @Override
                public int getItemViewType(int position) {
                    Integer item = getItem(position);
                    if (item == R.string.conf_remove ||
                            item == R.string.conf_reboot)
                        return 1;
                    return 0;
                }

                @Override
                public void contentCreated(ItemHolder holder) {
                    holder.icon.setVisibility(View.VISIBLE);
                    holder.summary.setVisibility(View.GONE);
                    holder.value.setVisibility(View.VISIBLE);
                }

                @Override
                public void buttonCreated(Button button) {
                    // Every button row reports to EditFragment.onClick, which tells remove from
                    // reboot by the button's view id.
                    button.setOnClickListener(EditFragment.this);
                }

                @Override
                public void viewInitialize(ItemHolder holder, Integer item) {
                    // status starts as a right arrow. The LED row swaps in a switch image whose
                    // selected state shows on or off, and the name row sets 0 to hide the status
                    // image. icon stays 0 for any row with no branch here.
                    int icon = 0, status = R.drawable.arrow_right;
                    boolean on = false;
                    if (item == R.string.conf_user) {
                        icon = R.drawable.monitor_user;
                        holder.value.setText(_deviceInfo.userid);
                    } else if (item == R.string.conf_wifi) {
                        icon = R.drawable.monitor_wifi;
                        holder.value.setText(_deviceInfo.wifiInfo.ssid);
                    } else if (item == R.string.conf_time) {
                        icon = R.drawable.monitor_time;
                        holder.value.setText(_deviceInfo.timeInfo.ntp_use ?
                                R.string.str_auto : R.string.str_manual);
                    } else if (item == R.string.conf_card) {
                        icon = R.drawable.monitor_card;
                        holder.value.setText("8G");
                        holder.value.setText(null);
                    } else if (item == R.string.conf_warn) {
                        icon = R.drawable.monitor_warn;
                        holder.value.setText(null);
                    } else if (item == R.string.conf_ftp) {
                        icon = R.drawable.monitor_ftp;
                        holder.value.setText(_deviceInfo.ftpInfo.server);
                    } else if (item == R.string.conf_mail) {
                        icon = R.drawable.monitor_mail;
                        holder.value.setText(_deviceInfo.mailInfo.server);
                    } else if (item == R.string.conf_status) {
                        icon = R.drawable.monitor_led;
                        status = R.drawable.switchv;
                        // switchOn is a nullable Boolean; null counts as off.
                        on = (_deviceInfo.switchOn != null && _deviceInfo.switchOn);
                    } else if (item == R.string.conf_name) {
                        icon = R.drawable.monitor_info;
                        status = 0;
                        holder.value.setText(_deviceInfo.display);
                    }
                    holder.icon.setImageResource(icon);
                    holder.title.setText(item);
                    if (status == 0) holder.status.setVisibility(View.GONE);
                    else {
                        holder.status.setVisibility(View.VISIBLE);
                        holder.status.setImageResource(status);
                        holder.status.setSelected(on);
                    }
                }
            };
    /**
     * Set in onCreate from the fragment arguments; every row, click and result handler reads devid
     * and the settings beans from it.
     */
    private MonitorDevice _deviceInfo = null;

    /**
     * Holds the string id of the action waiting for a dialog answer or a driver callback, 0 until
     * one starts. Only the latest action is kept, so a callback is handled as whichever action was
     * started last.
     */
    private int _currentItem = 0;

    public EditFragment() { }
    /**
     * Passes the device id to MonitorManager.putDeviceArgument, and onCreate reads it back with
     * getDeviceArgument. The empty constructor is the public no-argument one Android needs to
     * re-create a fragment.
     */
    public EditFragment(String device) {
        MonitorManager.putDeviceArgument(this, device);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        _deviceInfo = MonitorManager.getDeviceArgument(this);

        // Asks the driver to refresh this device's parameters with no callback, so the rows built
        // now show whatever _deviceInfo already holds.
        MonitorManager.driver().queryParams(_deviceInfo.devid, null);

        // Rows appear in the order they are added, and each is gated by one feature bit. For
        // example, features 0x00040021 give the wifi, ftp, remove and reboot rows.
        int feature = MonitorManager.driver().getFeatures();
        if ((feature & ICameraDriver.CONFIG_USER) != 0)
            _adapter.add(R.string.conf_user);
        if ((feature & ICameraDriver.CONFIG_WIFI) != 0)
            _adapter.add(R.string.conf_wifi);
        if ((feature & ICameraDriver.CONFIG_TIME) != 0)
            _adapter.add(R.string.conf_time);
        if ((feature & ICameraDriver.CONFIG_CARD) != 0)
            _adapter.add(R.string.conf_card);
        if ((feature & ICameraDriver.CONFIG_WARN) != 0)
            _adapter.add(R.string.conf_warn);
        if ((feature & ICameraDriver.CONFIG_FTP) != 0)
            _adapter.add(R.string.conf_ftp);
        if ((feature & ICameraDriver.CONFIG_MAIL) != 0)
            _adapter.add(R.string.conf_mail);
        if ((feature & ICameraDriver.CAN_STATUS_LED) != 0)
            _adapter.add(R.string.conf_status);
        if ((feature & ICameraDriver.CAN_CHANGE_NAME) != 0)
            _adapter.add(R.string.conf_name);
        // Remove is the one row added regardless of features.
        _adapter.add(R.string.conf_remove);
        if ((feature & ICameraDriver.CAN_REBOOT_DEVICE) != 0)
            _adapter.add(R.string.conf_reboot);

        String title = getString(R.string.conf_edit);
        // The title reads as the conf_edit text, a colon and a space, then the device id.
        setTitle(title + ": " + _deviceInfo.devid);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears any items already in the menu, so this screen shows none.
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflater reaches the adapter before setAdapter, ahead of any row request from the
        // list.
        _adapter.setInflater(inflater);

        ListView lview = new ListView(inflater.getContext());
        lview.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        lview.setAdapter(_adapter);
        lview.setBackgroundColor(Color.WHITE);
        lview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows that lead to sub-screens pick a fragment for this device; the status and
                // name rows act in place instead.
                Integer item = _adapter.getItem(position);
                BaseFragment fragment = null;
                if (item == R.string.conf_user) {
                    fragment = new AddFragment(_deviceInfo.devid);
                } else if (item == R.string.conf_wifi) {
                    fragment = new WifiFragment(_deviceInfo.devid);
                } else if (item == R.string.conf_time) {
                    fragment = new TimeFragment(_deviceInfo.devid);
                } else if (item == R.string.conf_card) {
                    fragment = new CardFragment(_deviceInfo.devid);
                } else if (item == R.string.conf_warn) {
                    fragment = new AlarmFragment(_deviceInfo.devid);
                } else if (item == R.string.conf_ftp) {
                    fragment = new FtpFragment(_deviceInfo.devid);
                } else if (item == R.string.conf_mail) {
                    fragment = new MailFragment(_deviceInfo.devid);
                } else if (item == R.string.conf_status) {
                    // Toggle: null or false becomes true, and true becomes false. The new value
                    // goes to the driver, and onResult redraws the row.
                    _currentItem = R.string.conf_status;
                    if (_deviceInfo.switchOn != null && _deviceInfo.switchOn)
                        _deviceInfo.switchOn = false;
                    else
                        _deviceInfo.switchOn = true;
                    MonitorManager.driver().setSwitchStatus(_deviceInfo.devid, _deviceInfo.switchOn, EditFragment.this);
                } else if (item == R.string.conf_name) {
                    _currentItem = R.string.conf_name;
                    // The dialog is pre-filled with the current display name; this EditText comes
                    // back as onDialogSubmit's data, where it is cast.
                    EditText edit = new EditText(getActivity());
                    edit.setText(_deviceInfo.display);
                    edit.setInputType(InputType.TYPE_CLASS_TEXT);
                    dialogBuilder(R.string.conf_name, edit).create().show();
                } else return;
                showFragment(fragment, _deviceInfo.devid);
            }
        });
        return lview;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        // This only matches when the button's view id equals its row's string resource id. The
        // (Object) null picks the builder whose OK calls onDialogSubmit.
        _currentItem = view.getId();
        if (_currentItem == R.string.conf_reboot)
            dialogBuilder(R.string.confirm_reboot, (Object) null).create().show();
        else if (_currentItem == R.string.conf_remove)
            dialogBuilder(R.string.confirm_remove, (Object) null).create().show();
    }

    @Override
    public boolean onDialogSubmit(Object data) {
        // done stays true except for a blank name: "   " trims to empty, so no rename is sent and
        // false is returned.
        boolean done = true;
        if (_currentItem == R.string.conf_name) {
            EditText edit = (EditText) data;
            String newName = edit.getText().toString().trim();
            if (newName.length() < 1) done = false;
            else MonitorManager.driver().renameDevice(_deviceInfo.devid, newName, this);
        } else if (_currentItem == R.string.conf_reboot) {
            // Reboot and remove pass this fragment as callback. onResult acts on the remove
            // outcome, and a reboot result matches none of its branches.
            MonitorManager.driver().rebootDevice(_deviceInfo.devid, this);
        } else if (_currentItem == R.string.conf_remove) {
            MonitorManager.driver().removeDevice(_deviceInfo.devid, this);
        }
        return done;
    }

    @Override
    public void onResult(int errcode, Object data) {
        // Results are routed by _currentItem, not by data; in each branch, errcode 0 is treated as
        // success.
        if (_currentItem == R.string.conf_name) {
            if (errcode == 0) {
                // Posts the same device object to EventBus subscribers, then redraws this list.
                EventBus.shared().post(_deviceInfo);
                _adapter.notifyDataSetChanged();
            }
        } else if (_currentItem == R.string.conf_remove) {
            if (errcode == 0) {
                EventBus.shared().post(_deviceInfo);
                // After a successful removal the screen is popped, because the device it edits is
                // gone.
                getFragmentManager().popBackStack();
            } else {
                CommonTool.showToast(R.string.err_remove_device);
            }
        } else if (_currentItem == R.string.conf_status) {
            // Redraws on any errcode, so the row shows the value already flipped in onItemClick.
            _adapter.notifyDataSetChanged();
        }
    }
}
