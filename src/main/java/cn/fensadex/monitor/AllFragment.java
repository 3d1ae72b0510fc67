/*
 * Shows the cameras known to MonitorManager.driver() as a white scrolling list, with one row per
 * camera and a two-column grid for any MonitorDevice that carries a non-null items list. The list
 * is filled from the driver when the view is first built and sorted with SortByDisplay. It is
 * rebuilt the same way when a driver callback reports errcode 0 through onResult, or when the
 * EventBus delivers a changed MonitorDevice. Row taps are routed by connection status, and the
 * buttons inside a row open playback or settings, or request a capture that updates the cover. The
 * EventBus registration made in onCreate is undone in onDestroy.
 */
package cn.fensadex.monitor;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.fensadex.common.BaseFragment;
import cn.fensadex.common.CommonTool;
import cn.fensadex.common.EventBus;
import cn.fensadex.common.IAsyncResult;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AllFragment extends BaseFragment implements IAsyncResult
{	
	// sorts by the leading number of the display name, then by the rest of it
	private static class SortByDisplay implements Comparator<MonitorCamera> 
	{ 
		private static class StrItem
		{
			/**
			 * 999 is the default, so names with no leading number sort after numbered ones below
			 * 999. A BigInteger holds a leading number of any length.
			 */
			public BigInteger first = BigInteger.valueOf(999);
			public String second = "";
		};
		/**
		 * Splits str at its first character outside '0' to '9'. For example, "12abc" gives first
		 * 12 and second "abc", "cam" keeps first 999 and second "cam", and "42" gives first 42
		 * with an empty second. An empty string keeps both defaults.
		 */
		private StrItem parseString(String str)
		{
			StrItem it = new StrItem();
			int i = 0;
			int l = str.length();
			for (; i < l; i++)
			{
				if (str.charAt(i) < '0' || str.charAt(i) > '9') {
					break;
				}
			}
			if (i == 0) {
				it.second = str;
			}
			else if (i == l) {
				it.first = new BigInteger(str);
			}
			else
			{
				it.first = new BigInteger(str.substring(0, i));
				it.second = str.substring(i);
			}
			return it;
		}
		/**
		 * Numbers are compared as BigInteger values rather than as text, so "9door" sorts before
		 * "10gate". Equal numbers, such as "007" and "7", which both parse to 7, fall back to a
		 * case-sensitive String comparison of the remainder.
		 */
		@Override  
        public int compare(MonitorCamera lhs, MonitorCamera rhs) 
		{ 
			StrItem o1 = parseString(lhs.display);
			StrItem o2 = parseString(rhs.display);
			if (!o1.first.equals(o2.first)) {
				return o1.first.compareTo(o2.first);
			}
            return o1.second.compareTo(o2.second); 
        } 
    } 
	
	// sizes the grid so that all of its rows are shown inside the list
	public static void autoTotalHeight(GridView gridView, int totalWidth)
	{
		// Assumes two columns, to match setNumColumns(2), and an adapter with at least one item,
		// because cell 0 is built for measuring.
		ListAdapter adapter = gridView.getAdapter();
		
        // Each column gets half of the width that is left after the grid's padding and an 8dp
        // allowance.
        int columnWidth = (totalWidth - gridView.getPaddingLeft() - gridView.getPaddingRight() - CommonTool.pixelByDP(8)) / 2;
        int widthSpec = View.MeasureSpec.makeMeasureSpec(columnWidth, View.MeasureSpec.EXACTLY);
        
        // A throwaway cell for position 0 is measured at the exact column width with unbounded
        // height, and every row is taken to be as tall as that cell.
        View cell = adapter.getView(0, null, gridView);
        
        cell.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
        
        int totalHeight = cell.getMeasuredHeight();
        // The row count is the item count rounded up. For example, 5 items give (5+1)/2 = 3 rows,
        // so a 120-pixel cell yields a 360-pixel grid.
        totalHeight *= (adapter.getCount() + 1) / 2;
        
		// AbsListView.LayoutParams are used because the grid is itself a row of the outer
		// ListView, and the fixed height lets every grid row show inside that list row.
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, totalHeight);
		gridView.setLayoutParams(params);
		gridView.requestLayout();
    }
	
	public AllFragment()
	{
		_toolbarMode = TOOLBARMODE_VISIBLE;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		setTitle(R.string.conf_list);
		// Registration lets onDeviceChanged receive MonitorDevice events, and it is paired with
		// unregister in onDestroy.
		EventBus.shared().register(this);
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Clearing first keeps the refresh and add items from being added twice when the menu is
		// rebuilt.
		menu.clear();
		inflater.inflate(R.menu.refresh, menu);
		if (MonitorManager.onlyDevice() == null) {
			inflater.inflate(R.menu.add, menu);
		}
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean done = true;
		if (item.getItemId() == R.id.refresh) {
			// The driver fetches every device, and the outcome comes back through this fragment's
			// onResult.
			MonitorManager.driver().allDevice(this);
		}
		else if (item.getItemId() == R.id.add) {
			showFragment(new AddFragment(), "addDevice");
		}
		else {
			// Returning false for other items leaves them unconsumed, so other handlers can
			// process them.
			done = false;
		}
		return done;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState)
	{
		// The inflater is kept because both adapters inflate rows in getView, which runs after
		// this method.
		_inflater = inflater;
		
		ListView listView = new ListView(inflater.getContext());
		listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		listView.setBackgroundColor(Color.WHITE);
		listView.setAdapter(_adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The position indexes _devices directly, because the outer adapter's positions
				// are the list's indexes.
				MonitorCamera info = _devices.get(position);
				if (info.status == MonitorCamera.Status.CONNECT) {
					CommonTool.showToast(R.string.wait_connecting);
				}
				else if (info.status == MonitorCamera.Status.OFFLINE) {
					int features = MonitorManager.driver().getFeatures();
					// the driver can reconnect an offline device
					if ((features & ICameraDriver.CAN_CONNECT_DEVICE) != 0) {
						MonitorManager.driver().connectDevice(info.devid, null);
					}
					else {
						CommonTool.showToast(R.string.err_device_offline);
					}
				}
				else {
					// Any other status, ONLINE included, opens live view for this camera's devid
					// and channel.
					showFragment(new RealFragment(info.devid, info.channel), "realDevice");
				}
			}
		});
		
		// The list is filled only on the first view creation, so a recreated view keeps the
		// current list. An empty driver list triggers allDevice, and its onResult later refills
		// and sorts the list.
		if (_devices == null)
		{
			_devices = new ArrayList<MonitorCamera>();
			MonitorManager.driver().getDevices(_devices);
			if (_devices.size() < 1) {
				MonitorManager.driver().allDevice(this);
			}
			else {
				Collections.sort(_devices, new SortByDisplay());
			}
		}
		
		return listView;
	}
	
	@Override
	public void onDestroy()
	{
		EventBus.shared().unregister(this);
		super.onDestroy();
	}
	
	/**
	 * Shared by the outer adapter, the row click listener and onResult. It stays null until
	 * onCreateView first runs.
	 */
	protected List<MonitorCamera> _devices;
	/**
	 * A changed device is handled as a successful result. onResult ignores the object, so the
	 * whole list is reloaded from the driver.
	 */
	@EventBus.Subscriber
	private void onDeviceChanged(MonitorDevice device) { onResult(0, device); }
		
	/**
	 * Callback for the allDevice and captureDevice calls made with this fragment. On errcode 0 the
	 * same list object is cleared and refilled, so the adapter keeps reading the list it already
	 * holds. Any nonzero errcode changes nothing. The method relies on onCreateView having created
	 * _devices.
	 */
	public void onResult(int errcode, Object object)
	{
		if (errcode == 0) {
			_devices.clear();
			MonitorManager.driver().getDevices(_devices);
			Collections.sort(_devices, new SortByDisplay());
			_adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Holder for a single-camera row. It listens to the row's capture, history and config buttons
	 * and receives the results of the captures it requests. camera is reassigned each time the row
	 * is rebound.
	 */
	private class DeviceHolder implements View.OnClickListener, IAsyncResult
	{
		private MonitorCamera camera;
		private ImageView cover;
		private ImageView status;
		private TextView display;
		private View panel;
		private View capture;
		public void onClick(View view)
		{
			// The buttons do nothing unless the camera is ONLINE.
			if (camera.status != MonitorCamera.Status.ONLINE) {
				return;
			}
			if (view.getId() == R.id.capture) {
				camera.lastTryTime = System.currentTimeMillis();
				MonitorManager.driver().captureDevice(camera.devid, camera.channel, this);
			}
			else if (view.getId() == R.id.history) {
				showFragment(new PlayFragment(camera.devid, camera.channel), "playDevice");
			}
			else if (view.getId() == R.id.config) {
				showFragment(new EditFragment(camera.devid), "editDevice");
			}
		}
		/**
		 * camera.bitmap is shown only when object is Boolean true. camera is read when the
		 * callback arrives, so it is whichever camera the row is bound to at that moment.
		 */
		public void onResult(int errcode, Object object) 
		{
			if (errcode == 0) {
				if ((Boolean)(object)) {
					cover.setImageBitmap(camera.bitmap);
				}
			}
		}
		public Activity getActivity() {
			return AllFragment.this.getActivity();
		}
	}
	
	/**
	 * Adapter for a device's two-column grid. The outer adapter sets _items before each rebind. A
	 * tapped cell opens live view, and its history button opens playback.
	 */
	private class GridAdapter extends BaseAdapter implements View.OnClickListener, AdapterView.OnItemClickListener
	{
		public List<MonitorCamera> _items;
		@Override
		public int getCount() 
		{
			// A null _items gives an empty grid.
			return _items == null ? 0 : _items.size();
		}
		@Override
		public Object getItem(int position) 
		{
			return _items.get(position);
		}
		@Override
		public long getItemId(int position) 
		{
			return position;
		}
		@Override
		public View getView(int position, View view, ViewGroup parent) 
		{
			if (view == null) {
				view = _inflater.inflate(R.layout.monitor_grid, parent, false);
				// The listener is attached only when the cell is inflated, and recycled cells keep
				// it.
				view.findViewById(R.id.history).setOnClickListener(this);
			}
			
			MonitorCamera cam = _items.get(position);
			// The tag carries the camera so that onClick can find it from the history button's
			// parent.
			view.setTag(cam);
			
			// loadCover is tried only while there is no bitmap, and the bitmap is checked again
			// right after.
			if (cam.bitmap == null) {
				cam.loadCover();
			}
			
			ImageView cover = (ImageView)view.findViewById(R.id.cover);
			cover.setBackgroundResource(R.drawable.border);
			if (cam.bitmap != null) {
				cover.setImageBitmap(cam.bitmap);
			}
			else {
				cover.setImageResource(R.drawable.blank);
			}
			
			TextView display = (TextView)view.findViewById(R.id.display);
			display.setText(cam.display);
			return view;
		}
		
		@Override
		public void onClick(View view) {
			// The history button sits in the cell whose tag carries its camera.
			MonitorCamera cam = (MonitorCamera)((View)view.getParent()).getTag();
			showFragment(new PlayFragment(cam.devid, cam.channel), "playDevice");
		}
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			MonitorCamera cam = _items.get(position);
			showFragment(new RealFragment(cam.devid, cam.channel), "realDevice");
		}
	}
	
	/**
	 * Outer list adapter with two row types: type 1 is a grid for a MonitorDevice with non-null
	 * items, and type 0 is a single-camera row.
	 */
	private BaseAdapter _adapter = new BaseAdapter()
	{
		public int getCount()
		{
			return _devices == null ? 0 : _devices.size();
		}
		
		public Object getItem(int position)
		{
			return _devices.get(position);
		}
		
		public long getItemId(int position)
		{
			return position;
		}
		
		// Two view types make the ListView recycle grids only into grid rows and holder rows only
		// into holder rows, which lets getView cast a recycled view to GridView or read its
		// DeviceHolder tag.
		public int getViewTypeCount() 
		{
			return 2;
		}
		
		// This test must match the branch test in getView, or a recycled view would reach the
		// wrong branch.
		public int getItemViewType(int position)
		{
			MonitorCamera cam = _devices.get(position);
			if (cam instanceof MonitorDevice)
			{
				MonitorDevice dev = (MonitorDevice)cam;
				if (dev.items != null) {
					return 1;
				}
			}
			return 0;
		}
		
		public View getView(int position, View convertView, ViewGroup parent)
		{
			MonitorCamera cam = _devices.get(position);
			if (cam instanceof MonitorDevice && ((MonitorDevice) cam).items != null)
			{
				GridView gridView;
				GridAdapter gridAdapter;
				if (convertView == null)
				{
					gridView = new GridView(parent.getContext());
					gridView.setNumColumns(2);
					gridAdapter = new GridAdapter();
					gridView.setOnItemClickListener(gridAdapter);
					gridView.setAdapter(gridAdapter);
					convertView = gridView;
				}
				else
				{
					gridView = (GridView)convertView;
					gridAdapter = (GridAdapter)gridView.getAdapter();
				}
				// A recycled grid is rebound to this device's items, told so, and resized.
				gridAdapter._items = ((MonitorDevice)cam).items;
				gridAdapter.notifyDataSetChanged();
				autoTotalHeight(gridView, parent.getWidth());
			}
			else
			{
				DeviceHolder holder;
				if (convertView == null)
				{
					holder = new DeviceHolder();
					// The cover's maximum height is 16:9 of the row width. For example, 1080
					// measured pixels minus an 8dp allowance of 24 pixels leaves 1056, which gives
					// a maximum of 594.
					int width = parent.getMeasuredWidth() - CommonTool.pixelByDP(8);
					
					convertView = _inflater.inflate(R.layout.monitor_list, parent, false);
					holder.panel = convertView.findViewById(R.id.panel);
					holder.cover = (ImageView)convertView.findViewById(R.id.cover);
					holder.cover.setMaxHeight(width * 9 / 16);
					holder.cover.setBackgroundResource(R.drawable.border);
					holder.display = (TextView)convertView.findViewById(R.id.display);
					holder.status = (ImageView)convertView.findViewById(R.id.status);
					holder.capture = convertView.findViewById(R.id.capture);
					holder.capture.setOnClickListener(holder);
					convertView.findViewById(R.id.history).setOnClickListener(holder);
					View cfg = convertView.findViewById(R.id.config);
					// The config button is wired only when enableConfig is set and onlyDevice() is
					// null; otherwise it is GONE and takes no space.
					if (MonitorManager.enableConfig && MonitorManager.onlyDevice() == null) {
						cfg.setOnClickListener(holder);
					}
					else {
						cfg.setVisibility(View.GONE);
					}
					convertView.setTag(holder);
				}
				else
				{
					holder = (DeviceHolder)convertView.getTag();
				}
				holder.camera = cam;
				// The cover uses the cached bitmap if there is one, otherwise whatever loadCover
				// produces, otherwise the blank drawable.
				if (cam.bitmap != null) {
					holder.cover.setImageBitmap(cam.bitmap);
				}
				else {
					cam.loadCover();
					if (cam.bitmap == null) {
						holder.cover.setImageResource(R.drawable.blank);
					} else {
						holder.cover.setImageBitmap(cam.bitmap);
					}
				}
				if (cam.supportCapture) {
					holder.capture.setVisibility(View.VISIBLE);
					// coverTime is stamped before the request, so rebinding the row while
					// scrolling does not send the capture again. The result reaches the fragment's
					// onResult, which reloads the whole list.
					long current = System.currentTimeMillis();
					// refresh the cover at most every ten minutes
					if (current - cam.coverTime > MonitorCamera.COVER_REFRESH) 
					{
						cam.coverTime = current;
						MonitorManager.driver().captureDevice(cam.devid, cam.channel, AllFragment.this);
					}
				} 
				else {
					holder.capture.setVisibility(View.GONE);
				}
				String display = cam.display;
				// devid is appended in parentheses unless display already contains it. For
				// example, "Gate" with devid "A1" becomes "Gate(A1)".
				if (display.indexOf(cam.devid) < 0) {
					display += "("+cam.devid+")";
				}
				holder.display.setText(display);
				// An OFFLINE or CONNECT camera shows the status icon and hides the button panel,
				// and every other status does the reverse.
				if (cam.status == MonitorCamera.Status.OFFLINE || cam.status == MonitorCamera.Status.CONNECT)
				{
					holder.status.setVisibility(View.VISIBLE);
					holder.panel.setVisibility(View.GONE);
				}
				else
				{
					holder.status.setVisibility(View.GONE);
					holder.panel.setVisibility(View.VISIBLE);
				}
			}
			return convertView;
		}
	};
	
	private LayoutInflater _inflater;
}
