/*
 * Edits a device's alarm settings as a list of seven rows, each keyed by its title string
 * resource. Tapping a row either toggles a 0/1 field of the device's alarmInfo or opens
 * SenseFragment or PlaceFragment to pick a value. After each change the list is redrawn, so rows
 * that depend on motion or input arming turn gray and ListView ignores taps on them. Nothing goes
 * to the driver until the finish item sends the whole alarmInfo with setAlarmParams. The picker
 * fragments write into this fragment's _deviceInfo through their target-fragment link.
 */
package cn.fensadex.monitor;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.fensadex.common.BaseFragment;

public class AlarmFragment extends BaseFragment
{
	/**
	 * Rows are string resource ids added in onCreate. isEnabled, viewInitialize and the click
	 * listener each branch on that id, so a new row needs a branch in all three.
	 */
	private ArrayAdapter<Integer> _adapter = new ArrayAdapter<Integer>() {
	    @Override
	    public boolean isEnabled( int position ) {
	        // Dependency rules: sensitivity needs motion armed; trigger, preset and linkage need
	        // input armed; output needs both linkage and input armed. The motion and input rows
	        // are always enabled.
	        boolean bEnable = true;
	        Integer id = this.getItem( position );
	        
	        if ( id == R.string.warn_sensitive ) {
	            bEnable = _deviceInfo.alarmInfo.motion_armed > 0;
	        }
            else if ( id == R.string.warn_trigger ) {
                bEnable = _deviceInfo.alarmInfo.input_armed > 0;
            }
            else if ( id == R.string.warn_preset ) {
                bEnable = _deviceInfo.alarmInfo.input_armed > 0;
            }
            else if ( id == R.string.warn_linkage ) {
                bEnable = _deviceInfo.alarmInfo.input_armed > 0;
            }
            else if ( id == R.string.warn_output ) {
                bEnable = _deviceInfo.alarmInfo.iolinkage > 0 && _deviceInfo.alarmInfo.input_armed > 0;
            }

	        return bEnable;
	    }
	    
	    @Override
	    public void contentCreated( ItemHolder holder ) {
	        // Rows here show only title, value and status; the summary line is hidden once, when
	        // the row is created.
	        holder.summary.setVisibility( View.GONE );
	    }

	    @Override
	    public void viewInitialize( ItemHolder holder, Integer id ) {
	        // bEnable repeats the isEnabled rules so disabled rows are drawn light gray. resid
	        // starts as the unchecked icon and changes for toggles that are on, or to the arrow
	        // for rows that open a picker.
	        boolean bEnable = true;
	        int resid = R.drawable.check_off;

	        holder.title.setText( id );
	        
	        // Toggle rows (motion, input, linkage) show only the check icon, with the value text
	        // hidden.
	        if ( id == R.string.warn_motion ) {
	            if ( _deviceInfo.alarmInfo.motion_armed > 0 ) {
	                resid = R.drawable.check_on;
	            }
	            
	            holder.value.setVisibility( View.GONE );
	        }
	        else if ( id == R.string.warn_sensitive ) {
                if ( _deviceInfo.alarmInfo.motion_armed > 0 ) {
                    bEnable = true;
                }
                else {
                    bEnable = false;
                }

	            holder.value.setVisibility( View.VISIBLE );
	            // Sensitivity shows its number followed by the warn_smallbeter text, for example 3
	            // then that suffix.
	            holder.value.setText(
	                    new StringBuilder( "" + _deviceInfo.alarmInfo.motion_sensitivity )
	                        .append( getResources().getString( R.string.warn_smallbeter )).toString());
	            resid = R.drawable.arrow_right;
	        }
	        else if ( id == R.string.warn_input ) {
	            if ( _deviceInfo.alarmInfo.input_armed > 0 ) {
	                resid = R.drawable.check_on;
	            }

	            holder.value.setVisibility( View.GONE );
	        }
            else if ( id == R.string.warn_trigger ) {
                if ( _deviceInfo.alarmInfo.input_armed > 0 ) {
                    bEnable = true;
                }
                else {
                    bEnable = false;
                }

                holder.value.setVisibility( View.VISIBLE );
                
                // A trigger level above 0 shows checked with warn_trigger1; otherwise it shows
                // unchecked with warn_trigger0.
                if ( _deviceInfo.alarmInfo.ioin_level > 0 ) {
                    resid = R.drawable.check_on;
                    holder.value.setText( R.string.warn_trigger1 );
                }
                else {
                    holder.value.setText( R.string.warn_trigger0 );
                }
            }
            else if ( id == R.string.warn_preset ) {
                bEnable = _deviceInfo.alarmInfo.input_armed > 0;
                holder.value.setVisibility( View.VISIBLE );

                // A preset below 1 shows the nothing text; PlaceFragment stores 0 when its first
                // row is picked.
                if ( _deviceInfo.alarmInfo.alarmpresetsit < 1 ) {
                    holder.value.setText( R.string.nothing );
                }
                else {
                    holder.value.setText( "" + _deviceInfo.alarmInfo.alarmpresetsit );
                }
                resid = R.drawable.arrow_right;
            }
            else if ( id == R.string.warn_linkage ) {
                bEnable = _deviceInfo.alarmInfo.input_armed > 0;
                if ( _deviceInfo.alarmInfo.iolinkage > 0 ) {
                    resid = R.drawable.check_on;
                }

                holder.value.setVisibility( View.GONE );
            }
            else if ( id == R.string.warn_output ) {
                if ( _deviceInfo.alarmInfo.iolinkage > 0 && _deviceInfo.alarmInfo.input_armed > 0 ) {
                    bEnable = true;
                }
                else {
                    bEnable = false;
                }
                
                holder.value.setVisibility( View.VISIBLE );

                // An output level above 0 shows checked with the high-level text; otherwise it
                // shows the low-level text.
                if ( _deviceInfo.alarmInfo.ioout_level > 0 ) {
                    resid = R.drawable.check_on;
                    holder.value.setText( R.string.warn_highlevel );
                }
                else {
                    holder.value.setText( R.string.warn_lowlevel );
                }
            }

            holder.status.setImageResource( resid );

            if ( bEnable ) {
				holder.title.setTextColor( Color.BLACK );
				holder.value.setTextColor( Color.BLACK );
			}
			else {
				holder.title.setTextColor( Color.LTGRAY );
				holder.value.setTextColor( Color.LTGRAY );
			}
	    }
	};
	/**
	 * Resolved from the fragment argument in onCreate. The adapter and both pickers read and
	 * change its alarmInfo directly.
	 */
	private MonitorDevice _deviceInfo = null;

	public AlarmFragment()
	{
		super();
	}
	
	public AlarmFragment( String devid )
	{
		super();
		MonitorManager.putDeviceArgument( this, devid );
	}
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setHasOptionsMenu( true );
		
		_deviceInfo = MonitorManager.getDeviceArgument( this );

		// The order of these adds is the order on screen.
		_adapter.add( R.string.warn_motion );
		_adapter.add( R.string.warn_sensitive );
		_adapter.add( R.string.warn_input );
		_adapter.add( R.string.warn_trigger );
        _adapter.add( R.string.warn_preset );
        _adapter.add( R.string.warn_linkage );
        _adapter.add( R.string.warn_output );

        setTitle( R.string.conf_warn );
	}

	@Override
	public void onCreateOptionsMenu( Menu menu, MenuInflater inflater  )
	{
	    menu.clear();
        inflater.inflate( R.menu.finish, menu );
	}

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean bRet = false;
        
        if ( item.getItemId() == R.id.finish ) {
            bRet = true;
            // Sends the edited alarmInfo with no callback and leaves at once, without waiting for
            // a result.
            MonitorManager.driver().setAlarmParams( _deviceInfo.devid, _deviceInfo.alarmInfo, null );
            getFragmentManager().popBackStack();
        }
        return bRet;
    }
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedState )
	{
		// The adapter gets the inflater before the list first asks it for rows.
		_adapter.setInflater( inflater );
		
        // The list is built in code rather than from a layout and fills its container.
        ListView lv = new ListView( inflater.getContext() );
        lv.setLayoutParams( new ViewGroup.LayoutParams(
        		ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ));
        lv.setAdapter( _adapter );

        lv.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
                Integer resid = _adapter.getItem( position );

                if ( resid == R.string.warn_motion ) {
                    // The toggles expect 0 or 1: 1 - 0 gives 1, and 1 - 1 gives 0.
                    _deviceInfo.alarmInfo.motion_armed = 1 - _deviceInfo.alarmInfo.motion_armed;
                }
                else if ( resid == R.string.warn_sensitive ) {
                    // The pickers get this fragment as their target so that a choice lands in
                    // _deviceInfo.
                    showFragment( new SenseFragment( AlarmFragment.this ), "sense" );
                }
                else if ( resid == R.string.warn_input ) {
                    _deviceInfo.alarmInfo.input_armed = 1 - _deviceInfo.alarmInfo.input_armed;
                }
                else if ( resid == R.string.warn_trigger ) {
                    _deviceInfo.alarmInfo.ioin_level = 1 - _deviceInfo.alarmInfo.ioin_level;
                }
                else if ( resid == R.string.warn_preset ) {
                    showFragment( new PlaceFragment( AlarmFragment.this ), "place" );
                }
                else if ( resid == R.string.warn_linkage ) {
                    _deviceInfo.alarmInfo.iolinkage = 1 - _deviceInfo.alarmInfo.iolinkage;
                }
                else if ( resid == R.string.warn_output ) {
                    _deviceInfo.alarmInfo.ioout_level = 1 - _deviceInfo.alarmInfo.ioout_level;
                }

                // Redrawing re-runs isEnabled and viewInitialize. For example, disarming input
                // grays out trigger, preset, linkage and output.
                _adapter.notifyDataSetChanged();
            }
        });

        lv.setBackgroundColor( Color.WHITE );
        return lv;
    }

    /**
     * Static, so the framework can make it again when it restores the screens. It writes into its
     * owner's _deviceInfo and refreshes the owner's _adapter; the owner is its target fragment,
     * which the framework restores with it.
     */
    public static class SenseFragment extends BaseFragment
    {
        /**
         * Set in onCreateView, before the list first asks _senseAdapter for rows.
         */
        LayoutInflater _inflater;

        public SenseFragment()
        {
            super();
        }

        public SenseFragment( AlarmFragment owner )
        {
            super();
            setTargetFragment( owner, 0 );
        }

        private AlarmFragment owner()
        {
            return (AlarmFragment) getTargetFragment();
        }

        private BaseAdapter _senseAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                // Ten rows for sensitivity values 1 to 10; the row at position p stands for value
                // p + 1.
                return 10;
            }

            @Override
            public Integer getItem( int position ) {
                return Integer.valueOf( position + 1 );
            }

            @Override
            public long getItemId( int position ) {
                return position;
            }

            @Override
            public View getView( int position, View convertView, ViewGroup parent ) {
                if ( convertView == null ) {
                    convertView = _inflater.inflate( R.layout.monitor_item, parent, false );
                    convertView.findViewById( R.id.summary ).setVisibility( View.GONE );
                }
                
                TextView title = (TextView) convertView.findViewById( R.id.title );
                int value = position + 1;

                // Value 1 is labeled with the warn_smallbeter suffix and the others with the
                // warn_preset0 prefix; for example, position 4 shows the prefix followed by 5.
                if ( value == 1 ) {
                    title.setText( "1" +
                            getResources().getString( R.string.warn_smallbeter ));
                }
                else {
                    title.setText( new StringBuilder(
                            getResources().getString( R.string.warn_preset0 )
                        ).append( value ).toString() );
                }

                // The status mark shows only on the row equal to the owner's current sensitivity;
                // a stored value outside 1 to 10 marks no row.
                int vis = owner()._deviceInfo.alarmInfo.motion_sensitivity == value ?
                        View.VISIBLE : View.GONE;
                        
                convertView.findViewById( R.id.status ).setVisibility( vis );
                return convertView;
            }
        };

        @Override
        public void onCreate( Bundle savedInstanceState )
        {
            super.onCreate( savedInstanceState );
            setHasOptionsMenu( true );
        }

        @Override
        public void onCreateOptionsMenu( Menu menu, MenuInflater inflater  )
        {
            menu.clear();
        }

        @Override
        public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedState )
        {
            _inflater = inflater;

            ListView lv = new ListView( inflater.getContext() );
            lv.setLayoutParams( new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ));
            lv.setBackgroundColor( Color.WHITE );
            lv.setAdapter( _senseAdapter );
            
            lv.setOnItemClickListener( new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
                    // Stores the picked value, redraws the owner's list and returns; for example,
                    // tapping position 2 stores 3.
                    owner()._deviceInfo.alarmInfo.motion_sensitivity = position + 1;
                    owner()._adapter.notifyDataSetChanged();

                    getFragmentManager().popBackStack();
                }
            });
            
            return lv;
        }
    }

    /**
     * Static for the same reason as SenseFragment; it edits its owner's alarmpresetsit.
     */
    public static class PlaceFragment extends BaseFragment
    {
        LayoutInflater _inflater;

        public PlaceFragment()
        {
            super();
        }

        public PlaceFragment( AlarmFragment owner )
        {
            super();
            setTargetFragment( owner, 0 );
        }

        private AlarmFragment owner()
        {
            return (AlarmFragment) getTargetFragment();
        }

        private BaseAdapter _placeAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                // Seventeen rows at positions 0 to 16. Unlike SenseFragment, the stored value
                // equals the position, and 0 means no preset.
                return 17;
            }

            @Override
            public Integer getItem( int position ) {
                return Integer.valueOf( position );
            }

            @Override
            public long getItemId( int position ) {
                return position;
            }

            @Override
            public View getView( int position, View convertView, ViewGroup parent ) {
                if ( convertView == null ) {
                    convertView = _inflater.inflate( R.layout.monitor_item, parent, false );
                    convertView.findViewById( R.id.summary ).setVisibility( View.GONE );
                }
                
                TextView title = (TextView) convertView.findViewById( R.id.title );

                if ( position == 0 ) {
                    // Position 0 uses the same nothing text the owner's preset row shows for a
                    // value below 1.
                    title.setText( R.string.nothing );
                }
                else {
                    title.setText( "" + position );
                }

                // The status mark shows on the row matching the owner's current preset; a value
                // outside 0 to 16 marks no row.
                int vis = owner()._deviceInfo.alarmInfo.alarmpresetsit == position ?
                        View.VISIBLE : View.GONE;
                        
                convertView.findViewById( R.id.status ).setVisibility( vis );
                return convertView;
            }
        };

        @Override
        public void onCreate( Bundle savedInstanceState )
        {
            super.onCreate( savedInstanceState );
            setHasOptionsMenu( true );
        }

        @Override
        public void onCreateOptionsMenu( Menu menu, MenuInflater inflater  )
        {
            menu.clear();
        }

        @Override
        public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedState )
        {
            _inflater = inflater;
            
            ListView lv = new ListView( inflater.getContext() );
            lv.setLayoutParams( new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ));
            lv.setBackgroundColor( Color.WHITE );
            lv.setAdapter( _placeAdapter );
            
            lv.setOnItemClickListener( new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
                    // For example, tapping position 0 stores 0, which the owner's preset row then
                    // shows as the nothing text.
                    owner()._deviceInfo.alarmInfo.alarmpresetsit = position;
                    owner()._adapter.notifyDataSetChanged();

                    getFragmentManager().popBackStack();
                }
            });

            return lv;
        }
    }
}
