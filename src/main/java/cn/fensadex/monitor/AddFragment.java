/*
 * Adds a monitor device or, when a device argument resolves to a MonitorDevice, edits that
 * device's display name, user id and password. onCreateView picks the layout and hides or wires
 * fields by mode. The toolbar finish item runs submitDevice, which checks the fields and either
 * hands a new MonitorDevice to the driver or updates the existing one in place, then goes to the
 * fragment tagged allDevice. In add mode a QR scan plugin or a timed LAN search can fill the
 * device field. The search keeps its state in _progress, _handler and _stopSearch, which onPause
 * and onDestroy tear down.
 */
package cn.fensadex.monitor;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.fensadex.common.BaseFragment;
import cn.fensadex.common.CommonTool;
import cn.fensadex.common.IAsyncResult;
import cn.fensadex.common.IPluggable;
import cn.fensadex.common.PluginManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AddFragment extends BaseFragment
	implements View.OnClickListener, IAsyncResult
{
	/**
	 * Checked for null before every use; when null in add mode the scan button is hidden.
	 */
	private IPluggable _qrscan = null;
	private EditText _deviceText = null;
	private EditText _useridText = null;
	/**
	 * Set only in edit mode when the layout has a user id field; submitDevice reads it to decide
	 * whether to change the password.
	 */
	private CheckBox _chpassBox = null;
	/**
	 * Created only in add mode when the layout has a lanscan view; it posts and removes the timed
	 * search stop.
	 */
	private Handler _handler = null;

	/**
	 * Search result ids in display order, read by _adapter by position; _devices maps each id to
	 * the text shown after the arrow.
	 */
	private List<String> _deviceIds = null;
	private Map<String, String> _devices = null;
	private BaseAdapter _adapter = null;

	private ProgressDialog _progress = null;
	/**
	 * Pending timed stop of the current search: set when a search starts, cleared when the timed
	 * stop runs or the dialog is cancelled. onPause removes the post but keeps the reference, and
	 * onDestroy relies on that to stop the search.
	 */
	private Runnable _stopSearch = null;

	public AddFragment()
	{
		super();
		_toolbarMode = TOOLBARMODE_VISIBLE;
	}
	
	/**
	 * Edit mode: the device id is stored through MonitorManager, and onCreate and onCreateView
	 * read it back to choose edit mode.
	 */
	public AddFragment( String device )
	{
		super();
		_toolbarMode = TOOLBARMODE_VISIBLE;
		
		MonitorManager.putDeviceArgument( this, device );
	}
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		// A device argument that resolves to a MonitorDevice means editing; no device means
		// adding.
		if ( MonitorManager.getDeviceArgument( this ) == null ) {
			setTitle( R.string.conf_add );
		}
		else {
			setTitle( R.string.conf_user );
		}
		setHasOptionsMenu( true );
		
		_qrscan = PluginManager.shared().getPluggable( "scanCode" );
	}
	
	@Override
	public void onCreateOptionsMenu( Menu menu, MenuInflater inflater )
	{
		menu.clear();
		inflater.inflate( R.menu.finish, menu );
	}

	/**
	 * Needs the view from onCreateView. A layout without the requested field yields "", which
	 * submitDevice then reports as empty.
	 */
	private String getEditText( int resid )
	{
		EditText view = (EditText) getView().findViewById( resid );
		return ( view == null ) ? "" : view.getEditableText().toString().trim();
	}

	/**
	 * Returns 0 when the input is accepted and handed on, otherwise the string resource of the
	 * first failed check, which the caller shows as a toast. Checks run in order: device id,
	 * display name, user id (only when the layout has that field), then password for a new device.
	 * Example: a blank display name returns err_display_empty before any user id or password
	 * check.
	 */
	private int submitDevice( MonitorDevice info )
	{
		int result = 0;
		String devid = getEditText( R.id.device );
		
		if ( devid.length() < 1 ) {
			result = R.string.err_device_empty;
		}
		else {
			String disp = getEditText( R.id.display );  
			if ( disp.length() < 1 ) {
				result = R.string.err_display_empty;
			}
			else {
				String userid = null;
				String passwd = getEditText( R.id.passwd );

				if ( _useridText != null ) {
					userid = _useridText.getEditableText().toString().trim();
					if ( userid.length() < 1 ) {
						return R.string.err_userid_empty;
					}
					
					// A password is required only when adding; editing keeps the old one unless
					// the change box is ticked.
					if ( info == null && passwd.length() < 1 ) {
						return R.string.err_passwd_empty;
					}
				}
				
				if ( info == null ) {
					MonitorDevice newInfo = new MonitorDevice();
					
					newInfo.devid = devid;
					newInfo.display = disp;
					newInfo.userid = userid;
					// For a new device, setPassword gets the verify field's text, not passwd. It
					// is stored before addDevice, which sends the stored code, and only when that
					// text is non-empty.
					passwd = getEditText( R.id.verify );
					if ( passwd.length() > 0 ) {
						MonitorManager.driver().setPassword( devid, passwd );
					}

					MonitorManager.driver().addDevice( newInfo, this );
				}
				else {
					info.display = disp;
					// Changing the password needs both the old (passwd) and new fields non-empty;
					// only the new text goes to setPassword.
					if ( _chpassBox != null && _chpassBox.isChecked() ) {
						if ( passwd.length() < 1 ) {
							return R.string.err_passwd_empty;
						}
						String newpass = getEditText( R.id.newpass );
						if ( newpass.length() < 1 ) {
							return R.string.err_passwd_confirm;
						}
						MonitorManager.driver().setPassword( devid, newpass );
					}
					// The edited device is changed in place; apart from setPassword, nothing here
					// passes it to the driver.
					info.userid = userid;
				}
			}
		}
		return result;
	}
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean bRet = false;
		
		if ( item.getItemId() == R.id.finish ) {
			bRet = true;
			MonitorDevice info = MonitorManager.getDeviceArgument( this );

			// Navigation follows as soon as submitDevice returns 0, without waiting for the
			// addDevice callback in onResult.
			int error = submitDevice( info );
			if ( error != 0 ) {
				CommonTool.showToast( error );
			}
			else if ( isLastFragment( "allDevice" ) ) {
				// When isLastFragment reports allDevice, popping the back stack returns to it;
				// otherwise the list is opened and this form removed.
				getFragmentManager().popBackStack();
			}
			else {
				showFragment( new AllFragment(), "allDevice" );
				removeMyself();
			}
		}
		return bRet;
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedState )
	{
		// A nonzero int under the "layout" argument replaces the default; an absent argument or 0
		// keeps monitor_add1.
		int	resid = R.layout.monitor_add1;
		Bundle argv = getArguments();
		
		if ( argv != null ) {
			int layout = argv.getInt( "layout" );
			if ( layout != 0 ) {
				resid = layout;
			}
		}
		
		View view = inflater.inflate( resid, container, false );
		view.setBackgroundColor( Color.WHITE );

		MonitorDevice info = MonitorManager.getDeviceArgument( this );

		_useridText = (EditText) view.findViewById( R.id.userid );
		View lanscan = view.findViewById( R.id.lanscan );

		if ( info != null ) {
			// The password-change controls are set up only when the layout has a user id field;
			// without one, only device and display are filled.
			if ( _useridText != null ) {
				_useridText.setText( info.userid );
				
				_chpassBox = (CheckBox) view.findViewById( R.id.chpass );
				_chpassBox.setVisibility( View.VISIBLE );
				_chpassBox.setOnCheckedChangeListener(
						new CompoundButton.OnCheckedChangeListener()
						{
							@Override
							public void onCheckedChanged(
									CompoundButton buttonView, boolean isChecked )
							{
								// The old and new password fields show only while the box is
								// ticked, matching the check in submitDevice.
								int vis = isChecked ? View.VISIBLE : View.GONE;
								View view = getView();
								view.findViewById( R.id.passwd ).setVisibility( vis );
								view.findViewById( R.id.newpass ).setVisibility( vis );
							}
						});

				EditText passwd = (EditText) view.findViewById( R.id.passwd );
				passwd.setHint( R.string.hint_oldpass );
				// Hidden until the change box is ticked; in edit mode this field holds the old
				// password.
				passwd.setVisibility( View.GONE );
	
				view.findViewById( R.id.qrscan ).setVisibility( View.GONE );
				
				if ( lanscan != null ) {
					lanscan.setVisibility( View.GONE );
				}
			}
			
			// The device field is filled and hidden here. submitDevice still reads R.id.device in
			// edit mode and applies its empty check.
			( (EditText) view.findViewById( R.id.device ) ).setText( info.devid );
			view.findViewById( R.id.device ).setVisibility( View.GONE );
			EditText display = (EditText) view.findViewById( R.id.display );
			display.setText( info.display );
		}
		else {
			if ( _qrscan == null ) {
				view.findViewById( R.id.qrscan ).setVisibility( View.GONE );
			}
			else {
				view.findViewById( R.id.qrscan ).setOnClickListener( this );
			}
			_deviceText = (EditText) view.findViewById( R.id.device );
			
			// The LAN search is wired only when the layout has a lanscan view; otherwise _handler,
			// _devices and _adapter stay null.
			if ( lanscan != null ) {
				lanscan.setOnClickListener( this );
				_handler = new Handler();
				_devices = new HashMap<String,String>();
				_deviceIds = new ArrayList<String>();

				_adapter = new BaseAdapter() {
					@Override
					public int getCount()
					{
						return _deviceIds == null ? 0 : _deviceIds.size();
					}
	
					@Override
					public String getItem( int position )
					{
						return _deviceIds.get( position );
					}
	
					@Override
					public long getItemId( int position )
					{
						return position;
					}
	
					@Override
					public View getView( int position, View convertView, ViewGroup parent )
					{
						TextView text;
						
						if ( convertView == null ) {
							text = new TextView( parent.getContext() );
							int padding = CommonTool.pixelByDP( 2 );
							text.setPadding( 0, padding, 0, padding );
							text.setTextSize( TypedValue.COMPLEX_UNIT_SP, 15 );
						}
						else {
							text = (TextView) convertView;
						}

						String devid = _deviceIds.get( position );
						String ipaddr = _devices.get( devid );
						
						text.setText( new StringBuilder().append( devid ).append( " -> " ).append( ipaddr ).toString() );
						return text;
					}
				};
	
				ListView devices = (ListView) view.findViewById( R.id.devices );
				devices.setVisibility( View.VISIBLE );
				devices.setAdapter( _adapter );
	
				devices.setOnItemClickListener( new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(
							AdapterView<?> parent, View view, int position, long id)
					{
						// Tapping a found device copies its id into the device field.
						_deviceText.setText( _deviceIds.get( position ) );
					}
				});				
			}
		}
		
		return view;
	}

	@Override
	public void onPause()
	{
		super.onPause();

		if ( _progress != null ) {
			_progress.dismiss();
		}

		if ( _stopSearch != null ) {
			// _handler is non-null here because only the search branch of onClick sets
			// _stopSearch, and that branch needs the lanscan setup.
			_handler.removeCallbacks( _stopSearch );
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// A search whose timed stop the pause removed ends with the screen.
		if ( _stopSearch != null ) {
			MonitorManager.driver().stopSearchDevice( null );
		}
	}
	
	@Override
	public void onClick( View v )
	{
		if ( v.getId() == R.id.qrscan ) {
			if ( _qrscan != null ) {
				_qrscan.execute( new String[] { "scanCode" }, this );
			}
		}
		else {
			// The dialog is built once and reused for later searches; cancelling it ends the
			// search early.
			if ( _progress == null ) {
				_progress = new ProgressDialog( v.getContext() );
				_progress.setProgressStyle( ProgressDialog.STYLE_SPINNER );
				_progress.setCancelable( true );
				_progress.setMessage( getString( R.string.wait_finding ) );
				_progress.setOnCancelListener( new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel( DialogInterface dialog ) {
						MonitorManager.driver().stopSearchDevice( null );
						// The timed stop of the cancelled search must not end the next one.
						_handler.removeCallbacks( _stopSearch );
						_stopSearch = null;
					}
				});
			}

			_progress.show();
			// Results of a previous search are cleared before the new one starts.
			_devices.clear();
			_adapter.notifyDataSetChanged();

			// startSearchDevice runs on its own thread so the UI thread stays free while it works.
			new Thread() {
				@Override
				public void run()
				{
					MonitorManager.driver().startSearchDevice( null );
				}
			}.start();

			_stopSearch = new Runnable() {
				@Override
				public void run()
				{
					MonitorManager.driver().stopSearchDevice( null );
					_progress.dismiss();
					_stopSearch = null;
				}
			};

			// The search ends after 6000 ms (1000 * 6) unless the dialog is cancelled first.
			_handler.postDelayed( _stopSearch, 1000 * 6 );
		}
	}

	@Override
	public void onResult( int errcode, Object result )
	{
		// Both the scan plugin and addDevice get this fragment as callback; a nonzero code shows
		// the result's text as a toast.
		if ( errcode != 0 ) {
			CommonTool.showToast( result.toString() );
		}
		else if ( result instanceof JSONObject ) {
			// A scan result carries the scanned text under "text"; filterDevice turns it into a
			// MonitorDevice whose devid fills the field. Any exception on the way leaves the field
			// as it was.
			try {
				String text = ((JSONObject) result).getString( "text" );
				MonitorDevice info = MonitorManager.driver().filterDevice( text );
				_deviceText.setText( info.devid );
			}
			catch ( Exception e ) {}
		}
	}
}
