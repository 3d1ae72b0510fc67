/*
 * Lists Wi-Fi networks for one monitor device and sends the chosen one to it. A new view starts
 * with the device's current network and a scan, or with a parameter query when no SSID is set.
 * onRefresh and the refresh menu item rebuild the list and scan again. An open network is sent at
 * once; a secured one first asks for a password in a dialog, and onDialogSubmit sends it. In both
 * cases the screen pops after sending.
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
import android.widget.EditText;
import android.widget.ListView;

import cn.fensadex.common.BaseFragment;
import cn.fensadex.common.CommonTool;
import cn.fensadex.common.RefreshLayout;

public class WifiFragment extends BaseFragment implements AdapterView.OnItemClickListener,RefreshLayout.OnRefreshListener
{
	private ArrayAdapter<WifiBean> _adapter = new ArrayAdapter<WifiBean>()
	{
		@Override
		public void viewInitialize(ItemHolder holder, WifiBean object)
		{
			int resid;
			// The current network is found by identity with wifiInfo, not by SSID, and gets a done
			// mark instead of bars. For example, signal 35 is not above 35 but is above 15, so it
			// shows the second icon.
			if (object == _deviceInfo.wifiInfo)
				resid = R.drawable.ic_menu_done;
			else if (object.signal > 60)
				resid = R.drawable.wifi_signal4;
			else if (object.signal > 35)
				resid = R.drawable.wifi_signal3;
			else if (object.signal > 15)
				resid = R.drawable.wifi_signal2;
			else
				resid = R.drawable.wifi_signal1;
			holder.status.setImageResource(resid);
			holder.title.setText(object.ssid);
			holder.summary.setText(object.securityStr());
		}
	};
	private RefreshLayout _refreshLayout;
	private MonitorDevice _deviceInfo = null;
	
	public WifiFragment()
	{
		
	}
	
	public WifiFragment(String device)
	{
		MonitorManager.putDeviceArgument(this, device);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		setTitle(R.string.conf_wifi);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		menu.clear();
		inflater.inflate(R.menu.refresh, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		if (item.getItemId() == R.id.refresh)
		{
			// Skipped while a scan is already running, so repeated taps start only one; the item
			// counts as handled either way.
			if (!_refreshLayout.isRefreshing())
				onRefresh();
			handled = true;
		}
		return handled;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id)
	{
		WifiBean bean = _adapter.getItem(position);
		// Tapping the current network (the same object) does nothing.
		if (bean != _deviceInfo.wifiInfo)
		{
			if (bean.security != 0)
			{
				EditText passwd = new EditText(getActivity());
				// The bean rides on the edit box's tag, so onDialogSubmit can tell which network
				// the password belongs to.
				passwd.setTag(bean);
				dialogBuilder(R.string.str_wifipass, passwd).create().show();
			}
			else
			{
				MonitorManager.driver().setWifiParams(_deviceInfo.devid, bean, null);
				getFragmentManager().popBackStack();
			}
		}
	}

	@Override
	public boolean onDialogSubmit(Object object)
	{
		boolean boRet = true;
		EditText editText = (EditText) object;
		WifiBean bean = (WifiBean) editText.getTag();
		// The trimmed password is stored on the bean before the check, so even an empty entry
		// overwrites it.
		bean.passwd = editText.getText().toString().trim();
		if (bean.passwd.length() < 1)
		{
			CommonTool.showToast(R.string.str_inputpwd);
			// After the empty-password toast, returns false to report that the entry was not
			// accepted.
			boRet = false;
		}
		else
		{
			MonitorManager.driver().setWifiParams(_deviceInfo.devid, bean, null);
			getFragmentManager().popBackStack();
		}
		return boRet;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedState)
	{
		_adapter.setInflater(inflater);
		_refreshLayout = new RefreshLayout(inflater.getContext());
		_refreshLayout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		_refreshLayout.setBackgroundColor(Color.WHITE);
		_refreshLayout.setOnRefreshListener(this);
		// Fetched on each view creation; onItemClick, onDialogSubmit and onRefresh all use this
		// value.
		_deviceInfo = MonitorManager.getDeviceArgument(this);
		// A current SSID is shown first while a scan runs; without one, the device parameters are
		// queried and no scan starts. A view made again starts from an empty list.
		_adapter.clear();
		if (_deviceInfo.wifiInfo.ssid != null)
		{
			_adapter.add(_deviceInfo.wifiInfo);
			_refreshLayout.setRefreshing(true);
			MonitorManager.driver().scanDeviceWifi(_deviceInfo.devid, null);
		}
		else
			MonitorManager.driver().queryParams(_deviceInfo.devid, null);
		ListView listView = new ListView(inflater.getContext());
		listView.setAdapter(_adapter);
		listView.setLongClickable(true);
		listView.setOnItemClickListener(this);
		// A long press does the same as a tap and returns true, so the press is consumed.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				WifiFragment.this.onItemClick(parent, view, position, id);
				return true;
			}
		});
		_refreshLayout.addView(listView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		return _refreshLayout;
	}

	@Override
	public void onRefresh()
	{
		// Keeps the current network first, as onCreateView does, and turns the spinner on before
		// the scan starts.
		_adapter.clear();
		if (_deviceInfo.wifiInfo.ssid != null)
			_adapter.add(_deviceInfo.wifiInfo);
		_adapter.notifyDataSetChanged();
		_refreshLayout.setRefreshing(true);
		MonitorManager.driver().scanDeviceWifi(_deviceInfo.devid, null);
	}
}
