/*
 * Shows and edits a device's outgoing-mail settings as a one-column list. onCreate takes the
 * device from the fragment arguments and fills the adapter with string resource ids, one per row,
 * and the anonymous adapter draws each row from the matching field of that device's mailInfo.
 * Tapping a text row opens an input dialog; onDialogSubmit writes the accepted value back into
 * mailInfo and refreshes the list. Tapping the SSL row flips its flag in place. Nothing goes to
 * the device until the finish menu item calls the driver's setMailParams with the edited mailInfo
 * and pops this fragment off the back stack.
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

public class MailFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Each list item is a string resource id. The id is the row's title and also the key for which
     * mailInfo field the row shows and edits.
     */
    private ArrayAdapter<Integer> _adapter = new ArrayAdapter<Integer>() {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The Integer item is unboxed against the int resource constant, so the check compares
            // values. The mail_dotest row gets a button; every other row uses the base text
            // layout.
            Integer item = getItem(position);
            return (item == R.string.mail_dotest) ?
                    createButton(convertView, item, parent) :
                    super.getView(position, convertView, parent);
        }


        // Two view types keep recycled button rows apart from text rows, so getView never receives
        // a text row's view to turn into a button, or the reverse.
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            Integer item = getItem(position);
            // Must agree with getView: type 1 is the button row (mail_dotest) and type 0 covers
            // all other rows.
            return (item == R.string.mail_dotest) ? 1 : 0;
        }

        @Override
        public void buttonCreated(Button view) {
            // Sends clicks on the test row's button to this fragment's onClick.
            view.setOnClickListener(MailFragment.this);
        }

        @Override
        public void viewInitialize(ItemHolder holder, Integer item) {
            holder.title.setText(item);

            // The icon starts as check_off. Each text field switches it to arrow_right to mark a
            // row that opens a dialog. The SSL row keeps check_off unless its flag is set, then
            // shows check_on.
            int resid = R.drawable.check_off;
            if (item == R.string.mail_server) {
                resid = R.drawable.arrow_right;
                holder.summary.setText(_deviceInfo.mailInfo.server);
            } else if (item == R.string.mail_port) {
                // A port of 0 or less is shown as a blank summary rather than "0", matching
                // showDialog, which leaves the field empty in that case.
                if (_deviceInfo.mailInfo.port > 0) {
                    holder.summary.setText("" + _deviceInfo.mailInfo.port);
                } else {
                    holder.summary.setText(null);
                }
                resid = R.drawable.arrow_right;
            } else if (item == R.string.mail_userid) {
                holder.summary.setText(_deviceInfo.mailInfo.userid);
                resid = R.drawable.arrow_right;
            } else if (item == R.string.mail_passwd) {
                holder.summary.setText(_deviceInfo.mailInfo.passwd);
                resid = R.drawable.arrow_right;
            } else if (item == R.string.mail_sender) {
                holder.summary.setText(_deviceInfo.mailInfo.sender);
                resid = R.drawable.arrow_right;
            } else if (item == R.string.mail_receiver1) {
                holder.summary.setText(_deviceInfo.mailInfo.receiver1);
                resid = R.drawable.arrow_right;
            } else if (item == R.string.mail_receiver2) {
                holder.summary.setText(_deviceInfo.mailInfo.receiver2);
                resid = R.drawable.arrow_right;
            } else if (item == R.string.mail_receiver3) {
                holder.summary.setText(_deviceInfo.mailInfo.receiver3);
                resid = R.drawable.arrow_right;
            } else if (item == R.string.mail_receiver4) {
                holder.summary.setText(_deviceInfo.mailInfo.receiver4);
                resid = R.drawable.arrow_right;
            } else if (item == R.string.mail_sslmode) {
                // The summary text and the icon both follow the boolean. For example, sslmode true
                // gives the mail_sslmode1 text with check_on.
                if (_deviceInfo.mailInfo.sslmode) {
                    holder.summary.setText(R.string.mail_sslmode1);
                    resid = R.drawable.check_on;
                } else {
                    holder.summary.setText(R.string.mail_sslmode0);
                }
            }
            holder.status.setImageResource(resid);
        }
    };

    /**
     * Filled in onCreate from the "device" argument. Every row, dialog and save reads and writes
     * this object's mailInfo.
     */
    private MonitorDevice _deviceInfo = null;

    public MailFragment() {
    }

    /**
     * Stores the device id in the fragment arguments, so onCreate can look the device up again
     * through MonitorManager.
     */
    public MailFragment(String device) {
        MonitorManager.putDeviceArgument(this, device);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu runs and the finish item appears.
        setHasOptionsMenu(true);

        _deviceInfo = MonitorManager.getDeviceArgument(this);

        // The order of these adds sets the row order on screen. The test button row comes last.
        _adapter.add(R.string.mail_server);
        _adapter.add(R.string.mail_port);
        _adapter.add(R.string.mail_userid);
        _adapter.add(R.string.mail_passwd);
        _adapter.add(R.string.mail_sender);
        _adapter.add(R.string.mail_receiver1);
        _adapter.add(R.string.mail_receiver2);
        _adapter.add(R.string.mail_receiver3);
        _adapter.add(R.string.mail_receiver4);
        _adapter.add(R.string.mail_sslmode);
        _adapter.add(R.string.mail_dotest);
        setTitle(R.string.conf_mail);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Clears any items already in the menu before inflating, so only the finish item is shown.
        menu.clear();
        inflater.inflate(R.menu.finish, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.finish) {
            // Saving happens only here: all edits made on this screen are sent at once with a null
            // callback, and the screen closes right away without waiting for a result.
            MonitorManager.driver().setMailParams(_deviceInfo.devid, _deviceInfo.mailInfo, null);
            getFragmentManager().popBackStack();
            return true;
        }
        return false;
    }

    private void showDialog(int id, String value) {
        // Each field gets its own input type. Digits only for the port, a visible password
        // variation for the password, and email-address keyboards for the sender and the four
        // receivers.
        EditText editText = new EditText(getActivity());
        String current = null;
        if (id == R.string.mail_server) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
            current = _deviceInfo.mailInfo.server;
        } else if (id == R.string.mail_port) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            // A port of 0 or less leaves the box empty instead of prefilling "0".
            if (_deviceInfo.mailInfo.port > 0) {
                current = "" + _deviceInfo.mailInfo.port;
            }
        } else if (id == R.string.mail_userid) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
            current = _deviceInfo.mailInfo.userid;
        } else if (id == R.string.mail_passwd) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            current = _deviceInfo.mailInfo.passwd;
        } else if (id == R.string.mail_sender) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            current = _deviceInfo.mailInfo.sender;
        } else if (id == R.string.mail_receiver1) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            current = _deviceInfo.mailInfo.receiver1;
        } else if (id == R.string.mail_receiver2) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            current = _deviceInfo.mailInfo.receiver2;
        } else if (id == R.string.mail_receiver3) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            current = _deviceInfo.mailInfo.receiver3;
        } else if (id == R.string.mail_receiver4) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            current = _deviceInfo.mailInfo.receiver4;
        }
        // Prefills the current value and puts the cursor after its last character, so the user can
        // append or delete from the end.
        if (current != null) {
            editText.setText(current);
            editText.setSelection(current.length());
        }
        // The row's resource id is set as the EditText's view id. onDialogSubmit reads it back
        // from the same view to know which field to update.
        editText.setId(id);

        dialogBuilder(id, editText).create().show();
    }

    @Override
    public boolean onDialogSubmit(Object data) {
        EditText v = (EditText) data;
        int id = v.getId();
        // Leading and trailing spaces are trimmed. An empty result returns false before any field
        // is touched, so a dialog can replace a value but never clear it.
        String value = v.getText().toString().trim();
        if (value.length() < 1) {
            return false;
        }
        // The same resource ids as in viewInitialize and showDialog pick the target field. An id
        // not listed here changes nothing but still refreshes the list and returns true.
        if (id == R.string.mail_server) {
            _deviceInfo.mailInfo.server = value;
        } else if (id == R.string.mail_port) {
            // The number input type limits entry to digits, and the text is parsed as an int;
            // digits beyond an int are refused like blank input.
            try { _deviceInfo.mailInfo.port = Integer.valueOf(value); } catch (NumberFormatException e) { return false; }
        } else if (id == R.string.mail_userid) {
            _deviceInfo.mailInfo.userid = value;
        } else if (id == R.string.mail_passwd) {
            _deviceInfo.mailInfo.passwd = value;
        } else if (id == R.string.mail_sender) {
            _deviceInfo.mailInfo.sender = value;
        } else if (id == R.string.mail_receiver1) {
            _deviceInfo.mailInfo.receiver1 = value;
        } else if (id == R.string.mail_receiver2) {
            _deviceInfo.mailInfo.receiver2 = value;
        } else if (id == R.string.mail_receiver3) {
            _deviceInfo.mailInfo.receiver3 = value;
        } else if (id == R.string.mail_receiver4) {
            _deviceInfo.mailInfo.receiver4 = value;
        }
        // Redraws the rows so the new value appears in its summary at once.
        _adapter.notifyDataSetChanged();
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The adapter gets the inflater here, before the ListView below is given the adapter and
        // asks it for rows.
        _adapter.setInflater(inflater);

        // The list is built in code rather than from a layout, filling the parent with a white
        // background.
        ListView view = new ListView(inflater.getContext());
        view.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        view.setBackgroundColor(Color.WHITE);
        view.setAdapter(_adapter);

        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each text row opens its dialog. The SSL row is toggled without a dialog. The
                // test row is not handled here, because its clicks go through the button that
                // buttonCreated wires up.
                Integer item = _adapter.getItem(position);
                if (item == R.string.mail_server) {
                    showDialog(item, _deviceInfo.mailInfo.server);
                } else if (item == R.string.mail_port) {
                    showDialog(item, "" + _deviceInfo.mailInfo.port);
                } else if (item == R.string.mail_userid) {
                    showDialog(item, _deviceInfo.mailInfo.userid);
                } else if (item == R.string.mail_passwd) {
                    showDialog(item, _deviceInfo.mailInfo.passwd);
                } else if (item == R.string.mail_sender) {
                    showDialog(item, _deviceInfo.mailInfo.sender);
                } else if (item == R.string.mail_receiver1) {
                    showDialog(item, _deviceInfo.mailInfo.receiver1);
                } else if (item == R.string.mail_receiver2) {
                    showDialog(item, _deviceInfo.mailInfo.receiver2);
                } else if (item == R.string.mail_receiver3) {
                    showDialog(item, _deviceInfo.mailInfo.receiver3);
                } else if (item == R.string.mail_receiver4) {
                    showDialog(item, _deviceInfo.mailInfo.receiver4);
                } else if (item == R.string.mail_sslmode) {
                    // The toggle changes only the in-memory flag; as with the text fields, it
                    // reaches the device only when finish is pressed.
                    _deviceInfo.mailInfo.sslmode = !_deviceInfo.mailInfo.sslmode;
                    _adapter.notifyDataSetChanged();
                }
            }
        });

        return view;
    }

    @Override
    public void onClick(View view) {
    }
}
