/*
 * Hosts a stack of BaseFragment screens in one container and keeps the window in step with
 * whichever is active. startFragment sets a root screen, showFragment pushes one onto the back
 * stack, and onBackStackChanged re-resumes and activates whatever the container shows after a pop.
 * Each transaction begun here commits at once while the activity is resumed and is otherwise held
 * in _transaction until onResume. Lifecycle changes go out as AppStatus events, a receiver
 * registered between onResume and onPause records network and battery state in CommonTool, and
 * onActivityResult routes results to callbacks found by request code.
 */
package cn.fensadex.common;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.json.JSONObject;

public class BaseActivity extends Activity implements FragmentManager.OnBackStackChangedListener
{
    protected boolean disableTranslucent = false;
    /**
     * Root screen for the next instance's onCreate; set before launching the activity or filled
     * from a chat intent, and cleared once started.
     */
    public static BaseFragment startFragment = null;
    protected View _statusView;
    /**
     * While 0, the status padding and status view handling in showToolbar, setFullscreen and
     * startFragment is skipped.
     */
    protected int  _statusHeight = 0;
    /**
     * Container id every transaction targets, fixed by the first startFragment: the app's
     * R.id.content when the layout has it, else the window's android.R.id.content.
     */
    protected int  _contentRes = 0;
    protected BaseFragment _activeFragment;
    /**
     * Starts true so transactions issued before the first onResume, as from onCreate, commit at
     * once.
     */
    private boolean _resumed = true;
    /**
     * The single transaction held while paused and committed in onResume; a later deferred call
     * overwrites it, and showFragment refuses to run while it is set.
     */
    private FragmentTransaction _transaction;
    private View _contentView = null;
    private TextView _titleView = null;

    @SuppressLint({"InlinedApi","NewApi"})
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Registered first so CommonTool calls made while this activity is created resolve to it.
        CommonTool.setAppContext(this);

        // Request the platform action bar when the support Toolbar is not available
        try {
            Class.forName("android.support.v7.widget.Toolbar");
        } catch (ClassNotFoundException e) {
            // requestFeature must run before any content is set, so this comes ahead of
            // super.onCreate.
            getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        }

        // Start fragment
        Intent it = getIntent();
        String type = it.getStringExtra("chatType");
        // A non-empty chatType builds the chat screen reflectively: "group" passes the from extra
        // as the group argument, any other value as friend. A failure is swallowed and leaves
        // startFragment as it was.
        if (type != null && type.length() > 0) {
            try {
                startFragment = (BaseFragment)Class.forName("cn.fensadex.talking.ChatFragment").newInstance();
                String from = it.getStringExtra("from");
                if ("group".equals(type))
                    startFragment.putArgument("group", from);
                else 
                    startFragment.putArgument("friend", from);
            }
            catch (Exception e){}
        }

        // Cleared after use so the static does not carry this instance into the next activity
        // created.
        if (startFragment != null)
        {
            startFragment(startFragment, false);
            startFragment = null;
        }

        // Pretend there is no hardware menu key so the overflow menu is always shown.
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // Reflection on a private platform field; if it is absent or inaccessible the
            // exception is ignored and the device's own menu key setting stays.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        }
        catch (Exception e) {
        }

        int statusFlag = 0;
        Resources res = getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        if (statusFlag > 0)
        {
            getWindow().addFlags(statusFlag);
        }
        
        // Lets onBackStackChanged track which fragment the container shows after each pop.
        getFragmentManager().addOnBackStackChangedListener(this);
        super.onCreate(savedInstanceState);
        
        // The bar is configured while hidden, so showToolbar can later reveal it with the back
        // logo and custom title view already in place.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
                actionBar.hide();
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setDisplayUseLogoEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayShowCustomEnabled(true);
                actionBar.setHomeButtonEnabled(true);
                actionBar.setLogo(R.drawable.ic_menu_back);
            // Adjust back icon position
            View view = findViewById(android.R.id.home);
            // Dp to pixels: at density 2.0 this gives 20 left and 8 right.
            int iconLeft = (int)(10*metrics.density);
            int iconRight = (int)(4*metrics.density);
            if (view != null)
                view.setPadding(iconLeft, 0, iconRight, 0);
            // Create _titleView
            _titleView = new TextView(this);
            _titleView.setGravity(Gravity.CENTER_VERTICAL);
            _titleView.setTextSize(17.0f);
            _titleView.setText("TextView");
            _titleView.setSingleLine(true);
            actionBar.setCustomView(_titleView);
        }
    }

    protected void customSetup()
    {
    }

    @SuppressLint("NewApi")
    private View getToolbar()
    {
        // Resolves the platform's action bar container id at runtime; 0 means there is none,
        // giving null.
        int id = getResources().getIdentifier("action_bar_container", "id", "android");
        return id==0 ? null : getWindow().getDecorView().findViewById(id);
    }
    
    public void showToolbar(boolean visible)
    {
        // _contentView is set only by the first startFragment, so calls before a root screen
        // exists do nothing.
        if (_contentView == null)
            return;
        
        View view = null;
        ActionBar actionBar = getActionBar();
        if (actionBar != null)
        {
            if (visible)
                actionBar.show();
            else            
                actionBar.hide();
        }
        else
        {
            // Without an ActionBar the container view is hidden directly; if it cannot be found,
            // padding is left unchanged too.
            view = getToolbar();
            if (view == null)
                return;
            if (visible)
                view.setVisibility(View.VISIBLE);
            else
                view.setVisibility(View.GONE);
        }
        // Content sits below the status area and, while the toolbar shows, below a further 36 dp:
        // with _statusHeight 50 and pixelByDP(36) returning 72, top padding is 122 shown and 50
        // hidden.
        if (_statusHeight >= 1) {
            int padding = _statusHeight;
            if (visible)
                padding += CommonTool.pixelByDP(36);
            _contentView.setPadding(0, padding, 0, 0);
        }
    }
    
    public void setStatusColor(int color)
    {
        if (_statusView!=null) {
            _statusView.setBackgroundColor(color);
        }
    }
    
    public void setToolbarColor(int color) {
        View toolbar = getToolbar();
        if (toolbar != null)
            toolbar.setBackgroundColor(color);
    }
    
    @Override
    public void setTitleColor(int color) {
    }
    
    @Override
    public void setTitle(int resId)
    {
        // _titleView exists only when onCreate found an ActionBar; otherwise the platform title is
        // used.
        if (_titleView == null)
            super.setTitle(resId);
        else
            _titleView.setText(resId);
    }

    @Override
    public void setTitle(CharSequence title)
    {
        if (_titleView == null)
            super.setTitle(title);
        else
            _titleView.setText(title);
    }
    
    public void setFullscreen(boolean fullscreen)
    {
        if (fullscreen)
        {
            // With a status area, _statusView must be non-null here; hiding it and zeroing the
            // container's top inset lets content fill the screen.
            if (_statusHeight > 0)
            {
                _statusView.setVisibility(View.GONE);
                View view = findViewById(_contentRes);
                if (view != null)
                    view.setPadding(0, 0, 0, 0);
            }
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        else
        {
            // Restores a top inset of exactly _statusHeight; showToolbar, which
            // BaseFragment.onResume calls right after this, may then add the toolbar height.
            if (_statusHeight > 0)
            {
                _statusView.setVisibility(View.VISIBLE);
                View view = findViewById(_contentRes);
                if (view != null)
                    view.setPadding(0, _statusHeight, 0, 0);
            }
            getWindow().setBackgroundDrawable(null);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
    
    public boolean isFullscreen()
    {
        return (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }
    
    public void startFragment(BaseFragment fragment, boolean fadeIn)
    {
        // With no active fragment this is the root: unset orientation and toolbar mode become
        // portrait and hidden, and the container is found and recorded for every later
        // transaction.
        if (_activeFragment == null)
        {
            if (fragment._orientation == BaseFragment.ORIENTATION_DEFAULT)
                fragment._orientation = BaseFragment.ORIENTATION_PORTRAIT;
            if (fragment._toolbarMode == BaseFragment.TOOLBARMODE_DEFAULT)
                fragment._toolbarMode = BaseFragment.TOOLBARMODE_HIDDEN;

            _contentView = findViewById(R.id.content);
            if (_contentView == null) {
                _contentRes = android.R.id.content;
                _contentView = findViewById(_contentRes);
            }
            else {
                _contentRes = R.id.content;
            }
            
            // Pad the content view just below the status bar.
            if (_statusHeight > 0 && _contentView!=null)
            {
                _contentView.setPadding(0, _statusHeight, 0, 0);
            }
        }
        else
        {
            // Later roots inherit unset settings from the current screen, read before the pop
            // below moves _activeFragment.
            if (fragment._orientation == BaseFragment.ORIENTATION_DEFAULT)
                fragment._orientation = _activeFragment._orientation;
            if (fragment._toolbarMode == BaseFragment.TOOLBARMODE_DEFAULT)
                fragment._toolbarMode = _activeFragment._toolbarMode;
            // The back stack is only popped while the activity is resumed; a deferred start leaves
            // the old stack in place. It is popped at once, so the back stack listener has moved
            // _activeFragment to the revealed screen before this fragment takes its place.
            if (_resumed) {
                FragmentManager fm = getFragmentManager();
                fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }
        
        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // The first root replaces whatever the container holds and later ones are added over it;
        // neither gets a back stack entry, so back from a root with no entries finishes the
        // activity.
        if (_activeFragment == null)
            transaction.replace(_contentRes, fragment);
        else
            transaction.add(_contentRes, fragment);
        if (_resumed)
            transaction.commit();
        else
            _transaction = transaction;
        // Set even when the commit is deferred, so activeFragment reports the new screen before it
        // is attached.
        _activeFragment = fragment;
    }

    public BaseFragment activeFragment()
    {
        return _activeFragment;
    }
    
    /**
     * Null for a null or empty tag, for no match, and for a match that is not a BaseFragment.
     */
    public BaseFragment findFragment(String tag)
    {
        BaseFragment fragment = null;
        if (tag!=null && tag.length()>=1)
        {
            FragmentManager fm = getFragmentManager();
            Fragment obj = fm.findFragmentByTag(tag);
            if (obj instanceof BaseFragment)
                fragment = (BaseFragment)obj;
        }
        return fragment;
    }
    
    public void removeFragment(BaseFragment fragment)
    {
        FragmentManager fm;

        // A null fragment is ignored; no back stack entry is added and _activeFragment is left
        // unchanged even when it is the one removed.
        if (fragment != null)
        {
            fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(fragment);
            if (_resumed)
            ft.commit();
            else
                _transaction = ft;
        }
    }

    public void showFragment(BaseFragment fragment, String tag)
    {
        FragmentManager fm;
        
        // Ignored while a deferred transaction waits, so no screen is stacked on one not yet
        // committed.
        if (fragment != null && _transaction==null)
        {
            if (_activeFragment == null)
            {
                // With nothing active, the fragment becomes the root through startFragment and
                // gets no tag or back stack entry.
                startFragment(fragment, true);
            }
            else
            {
                if (fragment._orientation == BaseFragment.ORIENTATION_DEFAULT)
                    fragment._orientation = _activeFragment._orientation;
                if (fragment._toolbarMode == BaseFragment.TOOLBARMODE_DEFAULT)
                    fragment._toolbarMode = _activeFragment._toolbarMode;
                
                fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                // Made active before the commit; the entry named by tag lets back pop it and lets
                // isLastFragment find it.
                _activeFragment = fragment;
                ft.add(_contentRes, fragment, tag).addToBackStack(tag);
                if (_resumed)
                    ft.commit();
                else
                    _transaction = ft;
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Drops any deferred transaction so it is never committed after destruction.
        _transaction = null;
        
        EventBus.shared().post(AppStatus.DESTROY);
        CommonTool.log(Log.WARN, "BaseActivity.onDestroy");
        // Cleared only after the DESTROY event has been posted, and only while it is still this
        // activity: one started from here has set itself in its onCreate.
        if (CommonTool.appContext() == this)
            CommonTool.setAppContext(null);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        
        _resumed = true;
        // Committed after _resumed is set and super.onResume has run, and before RESUMED is
        // posted.
        if (_transaction != null)
        {
            _transaction.commit();
            _transaction = null;
        }
        EventBus.shared().post(AppStatus.RESUMED);
        
        // Re-registered on each resume and unregistered in onPause; the sticky battery broadcast
        // is delivered at once with the current level.
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        iFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(_defaultReceiver, iFilter);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        
        // From here on transactions are held in _transaction until onResume.
        _resumed = false;
        EventBus.shared().post(AppStatus.PAUSED);
        
        try {
            // Unregistering a receiver that is not registered throws, which is ignored here.
            unregisterReceiver(_defaultReceiver);
        } catch (Exception e) {}
    }
    
    @Override
    public void onBackPressed()
    {
        // With no focused view the resulting exception is ignored.
        try {
            InputMethodManager inputmgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            inputmgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        catch (Exception e) {}

        // The active fragment gets the first chance; if it declines, the platform pops a back
        // stack entry, or with none left the activity finishes.
        boolean handled = false;
        if (_activeFragment!=null)
            handled = _activeFragment.onBackPressed();
        
        if (!handled)
        {
            if (getFragmentManager().getBackStackEntryCount()>0)
                super.onBackPressed();
            else
                finish();
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        // The action bar home icon acts as back; other items go to the active fragment, or yield
        // false when there is none.
        if (item.getItemId() == android.R.id.home)
        {
            result = true;
            onBackPressed();
        }
        else if (_activeFragment != null)
        {
            result = _activeFragment.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onConfigurationChanged(Configuration config)
    {
        super.onConfigurationChanged(config);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only a callback registered under this request code receives the result; others are
        // dropped. Any result code other than RESULT_OK reports ERROR_FAILURE with "canceled".
        IAsyncResult result = CommonTool.findRequest(requestCode);
        if (result != null)
        {
            if (resultCode == RESULT_OK)
            {
                if (requestCode == Constant.REQ_SELECT_FILE)
                {
                    Uri uri = data.getData();
                    // A content URI is turned into a file path by CommonTool.getRealPath; any
                    // other scheme passes the URI path as is.
                    if (uri.getScheme().equals("content"))
                        result.onResult(0, CommonTool.getRealPath(uri, null));
                    else
                        result.onResult(0, uri.getPath());
                }
                else if (requestCode == Constant.REQ_PICK_IMAGE)
                {
                    result.onResult(0, data.getData());
                }
                else if (requestCode == Constant.REQ_SCAN_QRCODE)
                {
                    // A missing or malformed result extra reports ERROR_EXCEPTION with the
                    // exception message instead of a JSONObject.
                    try {
                        String json = data.getStringExtra("result");
                        result.onResult(0, new JSONObject(json));
                    }
                    catch (Exception e) {
                        result.onResult(Constant.ERROR_EXCEPTION, e.getMessage());
                    }
                }
                else if (requestCode == Constant.REQ_TAKE_IMAGE)
                {
                    // Capture requests report success with no payload.
                    result.onResult(0, null);
                }
                else if (requestCode == Constant.REQ_TAKE_VIDEO)
                {
                    result.onResult(0, null);
                }
                else if (requestCode == Constant.REQ_BLUETOOTH_ENABLE)
                {
                    result.onResult(0, null);
                }
                else if (requestCode == Constant.REQ_BUNDLE_EXTRAS)
                {
                    // Bundle requests get only the extras; any other code, including
                    // REQ_TAKE_PHOTO and REQ_PICK_VIDEO, gets the whole Intent.
                    result.onResult(0, data.getExtras());
                }
                else
                    result.onResult(0, data);
            }
            else
                result.onResult(Constant.ERROR_FAILURE, "canceled");
        }
    }

    @Override
    public void onBackStackChanged()
    {
        Fragment fragment = getFragmentManager().findFragmentById(_contentRes);
        if (fragment != null) {
            int count = getFragmentManager().getBackStackEntryCount();
            
            // Same active fragment: with one entry left the window background is cleared.
            if (fragment == _activeFragment) {
                if (count == 1)
                    getWindow().setBackgroundDrawable(null);
            }
            else {
                // A fragment revealed by a pop is resumed by hand so BaseFragment.onResume
                // reapplies its title, fullscreen, toolbar and orientation, and then it becomes
                // active.
                fragment.onResume();
                if (fragment instanceof BaseFragment)
                    _activeFragment = (BaseFragment)fragment; 
            }
        }
    }

    private BroadcastReceiver _defaultReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context ctx, Intent intent)
        {
            try
            {
                String action = intent.getAction();
                if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
                {
                    ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                    NetworkStatus status;
                    // No network or an unavailable one is OFFLINE, Wi-Fi or Ethernet is WIFI, and
                    // anything else is MOBILE.
                    if (networkInfo == null || !networkInfo.isAvailable())
                        status = NetworkStatus.OFFLINE;
                    else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI
                            || networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET)
                        status = NetworkStatus.WIFI;
                    else
                        status = NetworkStatus.MOBILE;
                    
                    // Posted only on change, so repeated broadcasts for the same state raise no
                    // event.
                    if (CommonTool.networkStatus != status)
                    {
                        CommonTool.networkStatus = status;
                        EventBus.shared().post(CommonTool.networkStatus);
                    }
                }
                else if (action.equals(Intent.ACTION_BATTERY_CHANGED))
                {
                    int rawlevel = intent.getIntExtra("level", -1);
                    int scale = intent.getIntExtra("scale", -1);
                    // Missing extras read as -1 and a zero scale would divide by zero, so both are
                    // skipped; level 45 of scale 50 stores 90.
                    if (rawlevel >= 0 && scale > 0) {
                        CommonTool.batteryLevel = rawlevel * 100 / scale;
                    }
                }
            }
            catch (Exception e) {}
        }
    };
}
