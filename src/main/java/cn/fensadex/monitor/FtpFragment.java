/*
 * Edits one device's FTP settings, held in _deviceInfo.ftpInfo, through a list of rows keyed by
 * string resource ids. Text and number rows open an EditText dialog from showDialog, and
 * onDialogSubmit writes the trimmed input straight into the bean. The passive row toggles in
 * place. Nothing is sent until the finish menu item, which pushes the whole bean with setFtpParams
 * and pops this screen.
 */
package cn.fensadex.monitor;

import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import cn.fensadex.common.BaseFragment;

public class FtpFragment extends BaseFragment
        implements View.OnClickListener {

    /**
     * Rows are Integer string ids compared by unboxed value. Only the test row is a button, so two
     * view types keep recycled views apart.
     */
    private ArrayAdapter<Integer> _adapter =
            new ArrayAdapter<Integer>() {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    Integer item = getItem(position);
                    if (item == R.string.ftp_dotest)
                        return createButton(convertView, item, parent);
                    return super.getView(position, convertView, parent);
                }

                @Override
                public int getViewTypeCount() {
                    return 2;
                }

                @Override
                public int getItemViewType(int position) {
                    Integer item = getItem(position);
                    if (item == R.string.ftp_dotest) return 1;
                    return 0;
                }

                @Override
                public void buttonCreated(Button button) {
                    button.setOnClickListener(FtpFragment.this);
                }

                @Override
                public void viewInitialize(ItemHolder holder, Integer item) {
                    // check_off is the default status image and remains only on the passive row
                    // when it is off; every other editable row switches to an arrow.
                    int status = R.drawable.check_off;
                    holder.title.setText(item);
                    if (item == R.string.ftp_server) {
                        status = R.drawable.arrow_right;
                        holder.summary.setText(_deviceInfo.ftpInfo.server);
                    } else if (item == R.string.ftp_port) {
                        // A port or interval of 0 or less shows an empty summary: port 0 shows
                        // nothing, and 21 shows "21".
                        if (_deviceInfo.ftpInfo.port > 0)
                            holder.summary.setText("" + _deviceInfo.ftpInfo.port);
                        else holder.summary.setText(null);
                        status = R.drawable.arrow_right;
                    } else if (item == R.string.ftp_userid) {
                        holder.summary.setText(_deviceInfo.ftpInfo.userid);
                        status = R.drawable.arrow_right;
                    } else if (item == 	R.string.ftp_passwd) {
                        holder.summary.setText(_deviceInfo.ftpInfo.passwd);
                        status = R.drawable.arrow_right;
                    } else if (item == R.string.ftp_folder) {
                        holder.summary.setText(_deviceInfo.ftpInfo.folder);
                        status = R.drawable.arrow_right;
                    } else if (item == R.string.ftp_interval) {
                        if (_deviceInfo.ftpInfo.interval > 0)
                            holder.summary.setText("" + _deviceInfo.ftpInfo.interval);
                        else holder.summary.setText(null);
                        status = R.drawable.arrow_right;
                    } else if (item == R.string.ftp_passive) {
                        // Passive is the one boolean row, and both its summary text and its check
                        // image follow the flag.
                        if (_deviceInfo.ftpInfo.passive) {
                            holder.summary.setText(R.string.ftp_passive1);
                            status = R.drawable.check_on;
                        } else {
                            holder.summary.setText(R.string.ftp_passive0);
                        }
                    }
                    holder.status.setImageResource(status);
                }
            };
    /**
     * Set in onCreate; all rows, dialogs and the finish action read or write its ftpInfo directly.
     */
    private MonitorDevice _deviceInfo = null;

    public FtpFragment() { }
    public FtpFragment(String device) {
        MonitorManager.putDeviceArgument(this, device);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        _deviceInfo = MonitorManager.getDeviceArgument(this);

        // The row order is fixed, with no feature check, and the test row comes last.
        _adapter.add(R.string.ftp_server);
        _adapter.add(R.string.ftp_port);
        _adapter.add(R.string.ftp_userid);
        _adapter.add(R.string.ftp_passwd);
        _adapter.add(R.string.ftp_folder);
        _adapter.add(R.string.ftp_interval);
        _adapter.add(R.string.ftp_passive);
        _adapter.add(R.string.ftp_dotest);

        setTitle(R.string.conf_ftp);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Replaces any inherited menu items with the single finish item.
        menu.clear();
        inflater.inflate(R.menu.finish, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns false for any item other than finish, so those items get the default handling.
        boolean done = false;
        if (item.getItemId() == R.id.finish) {
            // Sends the edited bean with no callback and leaves at once, without waiting for the
            // device's answer.
            MonitorManager.driver().setFtpParams(_deviceInfo.devid, _deviceInfo.ftpInfo, null);
            getFragmentManager().popBackStack();
            done = true;
        }
        return done;
    }

    /**
     * Builds the input dialog for one field: the input type is chosen per field, the current value
     * is pre-filled, and the cursor is placed at its end.
     */
    private void showDialog(int id, String value) {
        EditText edit = new EditText(getActivity());
        String text = null;
        if (id == R.string.ftp_server) {
            edit.setInputType(InputType.TYPE_CLASS_TEXT);
            text = _deviceInfo.ftpInfo.server;
        } else if (id == R.string.ftp_port) {
            edit.setInputType(InputType.TYPE_CLASS_NUMBER);
            // A port or interval of 0 or less opens an empty box instead of "0".
            if (_deviceInfo.ftpInfo.port > 0) text = "" + _deviceInfo.ftpInfo.port;
        } else if (id == R.string.ftp_userid) {
            edit.setInputType(InputType.TYPE_CLASS_TEXT);
            text = _deviceInfo.ftpInfo.userid;
        } else if (id == R.string.ftp_passwd) {
            // The password field uses the visible-password variation, so typed text is not masked.
            edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            text = _deviceInfo.ftpInfo.passwd;
        } else if (id == R.string.ftp_folder) {
            edit.setInputType(InputType.TYPE_CLASS_TEXT);
            text = _deviceInfo.ftpInfo.folder;
        } else if (id == R.string.ftp_interval) {
            edit.setInputType(InputType.TYPE_CLASS_NUMBER);
            if (_deviceInfo.ftpInfo.interval > 0) text = "" + _deviceInfo.ftpInfo.interval;
        }
        if (text != null) {
            edit.setText(text);
            edit.setSelection(text.length());
        }
        // The row's string id becomes the EditText's view id, and onDialogSubmit reads it back to
        // know which field to write.
        edit.setId(id);
        dialogBuilder(id, edit).create().show();
    }

    @Override
    public boolean onDialogSubmit(Object data) {
        // Blank input, such as spaces only, returns false and changes nothing.
        boolean done = true;
        EditText edit = (EditText) data;
        int id = edit.getId(); //对编辑框以外项无效
        String text = edit.getText().toString().trim();
        if (text.length() < 1) done = false;
        else {
            if (id == R.string.ftp_server) {
                _deviceInfo.ftpInfo.server = text;
            } else if (id == R.string.ftp_port) {
                // Digits above 2147483647, e.g. "3000000000", are refused like empty text. "0" is
                // stored and then shown as empty.
                try { _deviceInfo.ftpInfo.port = Integer.valueOf(text); } catch (NumberFormatException e) { return false; }
            } else if (id == R.string.ftp_userid) {
                _deviceInfo.ftpInfo.userid = text;
            } else if (id == R.string.ftp_passwd) {
                _deviceInfo.ftpInfo.passwd = text;
            } else if (id == R.string.ftp_folder) {
                _deviceInfo.ftpInfo.folder = text;
            } else if (id == R.string.ftp_interval) {
                // Interval parses like port: non-numeric or overflowing text returns false and
                // keeps the old value.
                try { _deviceInfo.ftpInfo.interval = Integer.valueOf(text); } catch (NumberFormatException e) { return false; }
            }
            // Redraws after any accepted input, so the summary shows the stored text.
            _adapter.notifyDataSetChanged();
        }
        return done;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        _adapter.setInflater(inflater);

        ListView lview = new ListView(inflater.getContext());
        lview.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        lview.setBackgroundColor(Color.WHITE);
        lview.setAdapter(_adapter);
        lview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Integer item = _adapter.getItem(position);
                // Each text row opens a dialog for its own field, with the second argument built
                // from the field's current value.
                if (item == R.string.ftp_server) {
                    showDialog(item, _deviceInfo.ftpInfo.server);
                } else if (item == R.string.ftp_port) {
                    showDialog(item, "" + _deviceInfo.ftpInfo.port);
                } else if (item == R.string.ftp_userid) {
                    showDialog(item, _deviceInfo.ftpInfo.userid);
                } else if (item == 	R.string.ftp_passwd) {
                    showDialog(item, _deviceInfo.ftpInfo.passwd);
                } else if (item == R.string.ftp_folder) {
                    showDialog(item, _deviceInfo.ftpInfo.folder);
                } else if (item == R.string.ftp_interval) {
                    showDialog(item, "" + _deviceInfo.ftpInfo.interval);
                } else if (item == R.string.ftp_passive) {
                    // Passive flips without a dialog, and the list is redrawn to show the new
                    // check image.
                    _deviceInfo.ftpInfo.passive = !_deviceInfo.ftpInfo.passive;
                    _adapter.notifyDataSetChanged();
                }
            }
        });
        return lview;
    }

    @Override
    public void onClick(View view) {

    }
}
