/*
 * Edits the time settings of one monitor device, held in its MonitorDevice.timeInfo, and sends
 * them back through the driver. A five-row list shows the device clock, the zone, an automatic NTP
 * switch, the NTP server and a button that copies the phone's clock and zone. The zone and server
 * rows open ZoneFragment and NtpFragment, which write their choice straight into the owner's
 * timeInfo, refresh the owner's list and pop back. Nothing is sent until the finish menu item or
 * the phone button is pressed, and both then pop this screen too.
 */
package cn.fensadex.monitor;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import cn.fensadex.common.BaseFragment;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class TimeFragment extends BaseFragment implements View.OnClickListener
{
	/**
	 * Formats the device clock, which timeInfo.now holds as whole seconds; the US locale keeps the
	 * digits ASCII whatever the phone's language.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
			Locale.US);

	/**
	 * Rows are the string resource ids added in onCreate; each id both labels the row and selects
	 * how viewInitialize fills it.
	 */
	private ArrayAdapter<Integer> _adapter = new ArrayAdapter<Integer>()
	{
		@Override
		public boolean isEnabled(int position)
		{
			Integer item = getItem(position);
			// The NTP server row only takes clicks while automatic NTP is on; every other row is
			// always enabled. Toggling the switch calls notifyDataSetChanged, which makes the list
			// ask again.
			return item.intValue() != R.string.time_ntpserver ? true
					: _deviceInfo.timeInfo.ntp_use;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			Integer item = getItem(position);
			// Only the phone-time row is built as a button through createButton; all other rows
			// use the base adapter's view.
			return item.intValue() == R.string.time_usemobile ? createButton(
					convertView, item, parent) : super.getView(position,
					convertView, parent);
		}

		@Override
		public int getViewTypeCount()
		{
			// Must cover both values getItemViewType returns, 0 and 1, so the list never hands a
			// button row's view to an ordinary row or the reverse.
			return 2;
		}
		
		@Override
		public int getItemViewType(int position)
		{
			Integer item = getItem(position);
			return item.intValue() == R.string.time_usemobile ? 1 : 0;
		}
		
		@Override
		public void buttonCreated(Button button)
		{
			// Routes each button's clicks to TimeFragment.onClick, which applies the phone's clock
			// and zone.
			button.setOnClickListener(TimeFragment.this);
		}
		
		@Override
		public void viewInitialize(ItemHolder holder, Integer item)
		{
			// Stays 0 when the row has no status icon; the check at the end then hides the icon.
			int resid = 0;
			holder.title.setText(item);
			if (item == R.string.time_current)
			{
				// now is in seconds; the long literal makes the product a long, because seconds
				// since 1970 times 1000 is past the int range.
				Date stamp = new Date(_deviceInfo.timeInfo.now * 1000L);
				holder.summary.setText(dateFormat.format(stamp));
			} else if (item == R.string.time_timezone)
			{
				holder.summary.setText(_deviceInfo.timeInfo.zone
						.getDisplayName());
				resid = R.drawable.arrow_right;
			} else if (item == R.string.time_autontp)
			{
				if (_deviceInfo.timeInfo.ntp_use)
					resid = R.drawable.check_on;
				else
					resid = R.drawable.check_off;
			} else if (item == R.string.time_ntpserver)
			{
				resid = R.drawable.arrow_right;
				holder.summary.setText(_deviceInfo.timeInfo.ntp_svr);
			}
			// The grey title mirrors isEnabled, so the server row looks disabled while NTP is off.
			// Both branches set a colour, so no earlier state stays on a reused row view.
			if (item == R.string.time_ntpserver && !_deviceInfo.timeInfo.ntp_use)
				holder.title.setTextColor(Color.LTGRAY);
			else
				holder.title.setTextColor(Color.BLACK);
			if (item == R.string.time_autontp)
				holder.summary.setVisibility(View.GONE);
			else
			{
				holder.summary.setTextColor(Color.LTGRAY);
				holder.summary.setVisibility(View.VISIBLE);
			}
			if (resid == 0)
				holder.status.setVisibility(View.GONE);
			else
			{
				holder.status.setVisibility(View.VISIBLE);
				holder.status.setImageResource(resid);
			}
		}
	};

	/**
	 * Set in onCreate from the fragment's arguments; NtpFragment and ZoneFragment also read and
	 * change it through owner().
	 */
	private MonitorDevice _deviceInfo = null;

	public TimeFragment()
	{

	}

	/**
	 * Hands the device to MonitorManager.putDeviceArgument; onCreate reads it back with
	 * getDeviceArgument, so a copy made with the empty constructor finds it too.
	 */
	public TimeFragment(String device)
	{
		MonitorManager.putDeviceArgument(this, device);
	}

	/**
	 * Replaces timeInfo with the phone's settings: clock in seconds, default zone, and timezone as
	 * the raw offset in seconds (28800000 ms gives 28800), with NTP off and no server. The raw
	 * offset leaves daylight saving out.
	 */
	private void setupTimeZoneWithMobile()
	{
		_deviceInfo.timeInfo.now = (int) (System.currentTimeMillis() / 1000);
		TimeZone zone = TimeZone.getDefault();
		_deviceInfo.timeInfo.zone = zone;
		_deviceInfo.timeInfo.timezone = zone.getRawOffset() / 1000;
		_deviceInfo.timeInfo.ntp_use = false;
		_deviceInfo.timeInfo.ntp_svr = null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		_deviceInfo = MonitorManager.getDeviceArgument(this);
		// A clock of 0 is taken to mean no time values are known yet, so the phone's settings are
		// filled in as a start.
		if (_deviceInfo.timeInfo.now == 0)
			setupTimeZoneWithMobile();
		_adapter.add(R.string.time_current);
		_adapter.add(R.string.time_timezone);
		_adapter.add(R.string.time_autontp);
		_adapter.add(R.string.time_ntpserver);
		_adapter.add(R.string.time_usemobile);
		setTitle(R.string.conf_time);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		menu.clear();
		inflater.inflate(R.menu.finish, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		if (item.getItemId() == R.id.finish)
		{
			// Sends timeInfo as it stands, including changes made in the zone and server screens.
			MonitorManager.driver().setTimeParams(_deviceInfo.devid, _deviceInfo.timeInfo, null);
			getFragmentManager().popBackStack();
			handled = true;
		}
		return handled;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedState)
	{
		_adapter.setInflater(inflater);
		ListView listView = new ListView(inflater.getContext());
		listView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		listView.setBackgroundColor(Color.WHITE);
		listView.setAdapter(_adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				Integer item = _adapter.getItem(position);
				if (item.intValue() == R.string.time_timezone)
					showFragment(new ZoneFragment(TimeFragment.this), "zone");
				else if (item.intValue() == R.string.time_autontp)
				{
					// Flipping the switch only changes local state; notifyDataSetChanged redraws
					// the check icon and the server row's enabled look.
					_deviceInfo.timeInfo.ntp_use = !_deviceInfo.timeInfo.ntp_use;
					_adapter.notifyDataSetChanged();
				} else if (item.intValue() == R.string.time_ntpserver)
					showFragment(new NtpFragment(TimeFragment.this), "ntp");
			}
		});
		return listView;
	}

	@Override
	public void onClick(View v)
	{
		// Overwrites any edits made on this screen with the phone's values before sending them.
		setupTimeZoneWithMobile();
		MonitorManager.driver().setTimeParams(_deviceInfo.devid, _deviceInfo.timeInfo, null);
		getFragmentManager().popBackStack();
	}

	/**
	 * Static, so the framework can make it again when it restores the screens. It edits its
	 * owner's _deviceInfo and refreshes the owner's list; the owner is its target fragment, which
	 * the framework restores with it.
	 */
	public static class NtpFragment extends BaseFragment
	{
		public NtpFragment()
		{
		}

		public NtpFragment(TimeFragment owner)
		{
			setTargetFragment(owner, 0);
		}

		private TimeFragment owner()
		{
			return (TimeFragment) getTargetFragment();
		}

		/**
		 * Each pair is the host first and its display label second.
		 */
		private ArrayAdapter<Pair<String, String>> _ntpAdapter = new ArrayAdapter<Pair<String, String>>()
		{
			@Override
			public void viewInitialize(ItemHolder holder,
					Pair<String, String> object)
			{
				holder.title.setText(object.second);
				holder.summary.setText(object.first);
				// Matches the host against the owner's server; equals returns false for a null
				// server, so after the phone's settings are applied no row is marked.
				if (object.first.equals(owner()._deviceInfo.timeInfo.ntp_svr))
					holder.status.setVisibility(View.VISIBLE);
				else
					holder.status.setVisibility(View.GONE);
			}
		};

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			setHasOptionsMenu(true);
			
			// Labels come from resources and need the fragment attached, so the fixed list is
			// filled in onCreate.
			_ntpAdapter.add(new Pair<String, String>("time.nist.gov",
					getString(R.string.zone_nist_gov)));
			_ntpAdapter.add(new Pair<String, String>("ntp.sjtu.edu.cn",
					getString(R.string.zone_sjtu_edu_cn)));
			_ntpAdapter.add(new Pair<String, String>("s2m.time.edu.cn",
					getString(R.string.zone_s2m_edu_cn)));
			_ntpAdapter.add(new Pair<String, String>("s2f.time.edu.cn",
					getString(R.string.zone_s2f_edu_cn)));
			_ntpAdapter.add(new Pair<String, String>("133.100.11.8",
					getString(R.string.zone_japan)));
			_ntpAdapter.add(new Pair<String, String>("clock.cuhk.edu.hk",
					getString(R.string.zone_cuhk_edu_hk)));
			_ntpAdapter.add(new Pair<String, String>("time.stdtime.gov.tw",
					getString(R.string.zone_stdtime_tw)));
			_ntpAdapter.add(new Pair<String, String>("time.windows.com",
					getString(R.string.zone_windows_com)));
			setTitle(R.string.time_ntpserver);
		}
		
		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
		{
			menu.clear();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedState)
		{
			_ntpAdapter.setInflater(inflater);
			ListView listView = new ListView(inflater.getContext());
			listView.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			listView.setBackgroundColor(Color.WHITE);
			listView.setAdapter(_ntpAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id)
				{
					// Writes the host straight into the owner's timeInfo; it reaches the device
					// only when the owner sends it.
					owner()._deviceInfo.timeInfo.ntp_svr = _ntpAdapter
							.getItem(position).first;
					owner()._adapter.notifyDataSetChanged();
					getFragmentManager().popBackStack();
				}
			});
			return listView;
		}

	}

	/**
	 * Orders by raw offset ascending, then by display name; a zone at 0 ms sorts before one at
	 * 3600000 ms because 0 - 3600000 is negative.
	 */
	private static class ZoneComparator implements Comparator<TimeZone>
	{

		@Override
		public int compare(TimeZone lhs, TimeZone rhs)
		{
			int val = lhs.getRawOffset() - rhs.getRawOffset();
			if (val == 0)
				val = lhs.getDisplayName().compareTo(rhs.getDisplayName());
			return val;
		}
		
	}
	
	/**
	 * Static for the same reason as NtpFragment; it edits its owner's zone.
	 */
	public static class ZoneFragment extends BaseFragment
	{
		public ZoneFragment(TimeFragment owner)
		{
			// Runs the no-arg constructor first, so the zone list is built before the target is
			// set.
			this();
			setTargetFragment(owner, 0);
		}

		private TimeFragment owner()
		{
			return (TimeFragment) getTargetFragment();
		}

		private ArrayAdapter<TimeZone> _zoneAdapter = new ArrayAdapter<TimeZone>()
		{
			private String stringOffset(TimeZone zone)
			{
				// Example: -12600000 ms gives hours 3, minutes 210 % 60 = 30 and prefix GMT-, so
				// "GMT-03:30"; 19800000 gives "GMT+05:30".
				int offset = zone.getRawOffset();
				int hours = Math.abs(offset) / (60 * 60 * 1000);
				int minutes = Math.abs(offset / 60000) % 60;
				String prefix = offset >= 0 ? "GMT+" : "GMT-";
				return new StringBuilder(prefix).append(
						String.format(Locale.US, "%02d:%02d", hours, minutes)).toString();
			}
			
			@Override
			public void viewInitialize(ItemHolder holder, TimeZone object)
			{
				holder.title.setText(object.getDisplayName());
				holder.summary.setText(stringOffset(object));
				// Compares IDs rather than objects, so a zone from TimeZone.getTimeZone still
				// matches the owner's zone object.
				if (object.getID().equals(owner()._deviceInfo.timeInfo.zone.getID()))
					holder.status.setVisibility(View.VISIBLE);
				else
					holder.status.setVisibility(View.GONE);
			}
		};

		/**
		 * Builds the zone list at construction, so a ZoneFragment that the framework makes again
		 * has it too.
		 */
		public ZoneFragment()
		{
			Map<String, TimeZone> map = new HashMap<String, TimeZone>();
			String[] allZone = TimeZone.getAvailableIDs();
			TimeZone zone = TimeZone.getDefault();
			// The phone's default zone goes in first and unfiltered, so it is always listed, and a
			// later zone with the same display name is skipped.
			map.put(zone.getDisplayName(), zone);
			for (String item : allZone)
			{
				zone = TimeZone.getTimeZone(item);
				String name = zone.getDisplayName();
				// keep one zone per display name, only names starting beyond Latin-1
				if (name.charAt(0) >= 0xff && !map.containsKey(name))
					map.put(name, zone);
			}
			_zoneAdapter.addAll(map.values());
			_zoneAdapter.sort(new ZoneComparator());
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			setHasOptionsMenu(true);
			setTitle(R.string.time_timezone);
		}
		
		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
		{
			menu.clear();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedState)
		{
			_zoneAdapter.setInflater(inflater);
			ListView listView = new ListView(inflater.getContext());
			listView.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			listView.setBackgroundColor(Color.WHITE);
			listView.setAdapter(_zoneAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id)
				{
					TimeZone zone = _zoneAdapter.getItem(position);
					// Keeps timezone in seconds, as setupTimeZoneWithMobile does, alongside the
					// zone object.
					owner()._deviceInfo.timeInfo.timezone = zone.getRawOffset() / 1000;
					owner()._deviceInfo.timeInfo.zone = zone;
					owner()._adapter.notifyDataSetChanged();
					getFragmentManager().popBackStack();
				}
			});
			return listView;
		}
		
	}
}
