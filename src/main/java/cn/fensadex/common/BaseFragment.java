/*
 * Base for screens hosted by BaseActivity: each carries the window state it wants, which onResume
 * applies to the activity whenever it becomes visible, and BaseActivity fills unset values from
 * the active screen when this one is started or shown. Arguments can be written only before the
 * fragment is added. removeMyself and showFragment forward to a hosting BaseActivity and do
 * nothing under other activities, and the dialog builders route OK and Cancel through overridable
 * hooks.
 */
package cn.fensadex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

public abstract class BaseFragment extends Fragment
{
    /**
     * DEFAULT means unset: BaseActivity makes it portrait for a root screen, or copies the active
     * screen's value otherwise.
     */
    public static final int ORIENTATION_DEFAULT = 0;
    public static final int ORIENTATION_LANDSCAPE = 1;
    public static final int ORIENTATION_PORTRAIT = 2;
    public static final int ORIENTATION_SENSOR = 3;
    /**
     * DEFAULT is likewise filled in: hidden for a root screen, else the active screen's mode.
     */
    public static final int TOOLBARMODE_DEFAULT = 0;
    public static final int TOOLBARMODE_VISIBLE = 1;
    public static final int TOOLBARMODE_HIDDEN  = 2;
    /**
     * False makes onResume request fullscreen and keep the toolbar hidden whatever _toolbarMode
     * says.
     */
    protected boolean _statusVisible = true;
    protected int     _orientation = ORIENTATION_DEFAULT;
    protected int     _toolbarMode = TOOLBARMODE_DEFAULT;
    protected String  _title = null;
    
    public boolean isStatusVisible()
    {
        return _statusVisible;
    }
    
    public void setStatusVisible(boolean statusVisible)
    {
        this._statusVisible = statusVisible;
    }

    public int getOrientation()
    {
        return _orientation;
    }

    public void setOrientation(int orientation)
    {
        // Repeating the current value does nothing; DEFAULT is stored without a request, and with
        // no activity the value waits for onResume. Any value besides LANDSCAPE and PORTRAIT
        // requests sensor orientation.
        if (_orientation != orientation)
        {
            _orientation = orientation;
            if (orientation != ORIENTATION_DEFAULT) {
                Activity activity = getActivity();
                if (activity != null) {
                    if (orientation == ORIENTATION_LANDSCAPE)
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    else if (orientation == ORIENTATION_PORTRAIT)
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    else
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
            }
        }
    }

    public boolean isToolbarVisible()
    {
        return _toolbarMode == TOOLBARMODE_VISIBLE;
    }
    
    public void setToolbarVisible(boolean visible)
    {
        int mode = visible ? TOOLBARMODE_VISIBLE : TOOLBARMODE_HIDDEN;
        // Only a change is applied; under a BaseActivity the toolbar is shown or hidden right
        // away, otherwise the mode is just stored.
        if (_toolbarMode != mode)
        {
            _toolbarMode = mode;
            Activity activity = getActivity();
            if (activity instanceof BaseActivity)
                ((BaseActivity)activity).showToolbar(visible);
        }
    }
    
    public void setKeepScreenOn(boolean on)
    {
        // Needs an attached fragment, since getActivity is used without a null check.
        if (on)
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        int orientation;
        Activity activity = getActivity();
        // Title, fullscreen and toolbar are reapplied on every resume, including the manual one
        // BaseActivity makes after a pop.
        if (_title != null)
            activity.setTitle(_title);
        
        // Set fullscreen, orientation
        if (activity instanceof BaseActivity) {
            ((BaseActivity)activity).setFullscreen(!_statusVisible);
            ((BaseActivity)activity).showToolbar(_toolbarMode==TOOLBARMODE_VISIBLE && _statusVisible);
        } else {
            // Other activities only get the fullscreen flag toggled; the toolbar mode is ignored.
            if (_statusVisible)
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            else
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);        
        }
        // The current configuration is mapped to these constants and a request is made only on
        // mismatch: with _orientation DEFAULT, 0 never equals 1, 2 or 3, so each resume requests
        // sensor orientation.
        switch (getResources().getConfiguration().orientation)
        {
        case Configuration.ORIENTATION_LANDSCAPE: orientation = ORIENTATION_LANDSCAPE; break;
        case Configuration.ORIENTATION_PORTRAIT:  orientation = ORIENTATION_PORTRAIT; break;
        default: orientation = ORIENTATION_SENSOR;
        }
        if (_orientation != orientation) {
            if (_orientation == ORIENTATION_LANDSCAPE)
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            else if (_orientation == ORIENTATION_PORTRAIT)
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            else
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }    
    }
    
    public void hideKeyboard()
    {
        // Does nothing before the view exists or after it is destroyed.
        View parent = getView();
        if (parent != null)
        {
            InputMethodManager inputmgr = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputmgr.hideSoftInputFromWindow(parent.getWindowToken(), 0);
        }
    }

    public String getTitle() {
        return _title;
    }

    public void setTitle(String title)
    {
        _title = title;
    }
    
    public void setTitle(int resid)
    {
        _title = getString(resid);
    }

    /**
     * Return true to consume back; false lets BaseActivity pop the back stack or finish.
     */
    protected boolean onBackPressed()
    {
        return false;
    }
    
    public String getArgument(String key)
    {
        Bundle bundle = getArguments();
        // Null when no arguments were set or the key is absent.
        return bundle==null ? null : bundle.getString(key);
    }
    
    public void putArgument(String key, String value)
    {
        // Once added, calls are silently dropped; a null value is dropped too, and a repeated key
        // replaces the earlier value.
        if (!isAdded() && value != null)
        {
            Bundle args = getArguments();
            if (args == null)
                args = new Bundle();
            args.putString(key, value);
            setArguments(args);
        }
    }
    
    public void putArgument(String key, boolean value)
    {
        if (!isAdded())
        {
            Bundle args = getArguments();
            if (args == null)
                args = new Bundle();
            args.putBoolean(key, value);
            setArguments(args);
        }
    }
    
    public void putArgument(String key, int value)
    {
        if (!isAdded())
        {
            Bundle args = getArguments();
            if (args == null)
                args = new Bundle();
            args.putInt(key, value);
            setArguments(args);
        }
    }

    @SuppressWarnings("deprecation")
    public final Drawable getDrawable(int res)
    {
        return getResources().getDrawable(res);
    }

    public void dismiss()
    {
        // Goes through the activity's back handling, so this fragment's own onBackPressed is asked
        // first.
        getActivity().onBackPressed();
    }
    
    protected void removeMyself()
    {
        Activity activity = getActivity();
        // Removal leaves the back stack untouched.
        if (activity instanceof BaseActivity)
            ((BaseActivity)activity).removeFragment(this);
    }
    
    protected void showFragment(BaseFragment fragment, String tag)
    {
        Activity activity = getActivity();
        if (activity instanceof BaseActivity)
            ((BaseActivity)activity).showFragment(fragment, tag);
    }
    
    protected boolean isLastFragment(String tag)
    {
        boolean yes = false;
        // Checks the entry just below the top: with a back stack of A, B, C the count is 3 and
        // index 1 is read, so tag B gives true. A null tag or fewer than two entries gives false.
        if (tag != null) {
            int count = getFragmentManager().getBackStackEntryCount();
            if (count >= 2) {
                FragmentManager.BackStackEntry entry = getFragmentManager().getBackStackEntryAt(count-2);
                if (entry != null) {
                    String last = entry.getName();
                    if (last!=null && last.equals(tag)) {
                        yes = true;
                    }
                }
            }
        }
        return yes;
    }
    
    public AlertDialog.Builder dialogBuilder(int msgid, DialogInterface.OnClickListener listener)
    {
        return dialogBuilder(getString(msgid), listener);
    }
    
    public AlertDialog.Builder dialogBuilder(String message, DialogInterface.OnClickListener listener)
    {
        // OK calls listener, which may be null; Cancel only cancels the dialog.
        return new AlertDialog.Builder(getActivity())
               .setMessage(message)
               .setCancelable(true)
               .setPositiveButton(android.R.string.ok, listener)
               .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
    }
    
    public AlertDialog.Builder dialogBuilder(int msgid, Object object)
    {
        return dialogBuilder(getString(msgid), object);
    }
    
    /**
     * object is passed to onDialogSubmit and onDialogCancel, and becomes the dialog body when it
     * is a View. OK closes the dialog only when onDialogSubmit accepts.
     */
    public AlertDialog.Builder dialogBuilder(String message, Object object)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()) {
                // An AlertDialog button closes the dialog after any click, so OK's click is taken
                // over as soon as the dialog has made its buttons.
                @Override
                public AlertDialog create() {
                    final AlertDialog created = super.create();
                    // Builds the dialog's views so getButton returns the OK button rather than
                    // null.
                    created.create();
                    created.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            // Returning false from onDialogSubmit keeps the dialog open.
                            if (onDialogSubmit(object))
                                created.dismiss();
                        }
                    });
                    return created;
                }
            }
               .setMessage(message)
               .setCancelable(true)
               .setPositiveButton(android.R.string.ok, null)
               .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        // Only the Cancel button reaches onDialogCancel; cancelling with back does
                        // not.
                        onDialogCancel(object);
                    }
                });
        // Any other object is passed to the hooks but not shown.
        if (object instanceof View)
        {
            builder.setView((View)object);
        }
        return builder;
    }

    public boolean onDialogSubmit(Object object)
    {
        // Accepts by default, so OK closes the dialog.
        return true;
    }

    public void onDialogCancel(Object object)
    {
    }
}
