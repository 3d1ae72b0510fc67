/*
 * Generic list adapter over a private ArrayList. Each row inflates monitor_item once, caches five
 * of its child views in an ItemHolder stored as the view tag, and leaves filling that holder to
 * the subclass's viewInitialize. The mutators change the list and call notifyDataSetChanged only
 * when auto-notify is on, an inflater is set and the call runs on the main thread; otherwise the
 * caller must notify. setInflater must be called before getView or createButton.
 */
package cn.fensadex.monitor;

import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

abstract public class ArrayAdapter<T> extends BaseAdapter
{
	public void setInflater(LayoutInflater inflater) {
		_inflater = inflater;
	}
	
	// just override this function
	abstract public void viewInitialize(ItemHolder holder, T object);
	
	// override this to custom create item
	public void contentCreated(ItemHolder holder) {};
	public void buttonCreated(Button button) {};
	
	//==========================================================================================
	// just don't override these functions;
	
	public static class ItemHolder
	{
		public ImageView icon;
		public TextView title;
		public TextView summary;
		public TextView value;
		public ImageView status;
	}
	
	@Override
	public int getCount() 
	{
		return _objects.size();
	}
	
	@Override
	public T getItem(int position) 
	{
		return _objects.get(position);
	}
	
	@Override
	public long getItemId(int position) 
	{
		return position;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		ItemHolder holder;
		if (view == null)
		{
			holder  = new ItemHolder();
			view = _inflater.inflate(R.layout.monitor_item, parent, false);
			holder.icon = (ImageView)view.findViewById(R.id.icon);
			holder.title = (TextView)view.findViewById(R.id.title);
			holder.summary = (TextView)view.findViewById(R.id.summary);
			holder.value = (TextView)view.findViewById(R.id.value);
			holder.status = (ImageView)view.findViewById(R.id.status);
			view.setTag(holder);
			// contentCreated runs once for each newly inflated row, before that row's first
			// viewInitialize.
			contentCreated(holder);
		}
		else
		{
			holder = (ItemHolder)view.getTag();
		}
		viewInitialize(holder, _objects.get(position));
		return view;
	}
	
	private void autoNotifyChanged()
	{
		// A mutation made from another thread, or before setInflater, changes the list without
		// notifying.
		if (_autoNotify && _inflater != null && Looper.myLooper() == Looper.getMainLooper()) {
			notifyDataSetChanged();
		}
	}
	
	public void setAutoNotify(boolean enable) {
		_autoNotify = enable;
	}
	
	public void add(T object)
	{
		_objects.add(object);
		autoNotifyChanged();
	}
	
	public void addAll(Collection<T> collection)
	{
		_objects.addAll(collection);
		autoNotifyChanged();
	}
	
	public void insert(T object, int index)
	{
		_objects.add(index, object);
		autoNotifyChanged();
	}
	
	public void remove(T object)
	{
		_objects.remove(object);
		autoNotifyChanged();
	}
	
	public void clear()
	{
		_objects.clear();
		autoNotifyChanged();
	}
	
	public void sort(Comparator<? super T> comparator)
	{
		Collections.sort(_objects, comparator);
		autoNotifyChanged();
	}
	
	/**
	 * Builds a row from monitor_item with its children removed and a single full-width Button. A
	 * recycled view is taken to be such a button row, with the button as child 0. The title
	 * resource id doubles as the button's view id, so click handlers can tell buttons apart with
	 * getId. buttonCreated runs once for each new button.
	 */
	public View createButton(View view, int title, ViewGroup parent)
	{
		Button btn;
		if (view == null)
		{
			view = _inflater.inflate(R.layout.monitor_item, parent, false);
			((ViewGroup)view).removeAllViews();
			
			btn = new Button(_inflater.getContext());
			btn.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			
			((ViewGroup)view).addView(btn);
			
			buttonCreated(btn);
		}
		else
		{
			btn = (Button)((ViewGroup)view).getChildAt(0);
		}
		btn.setId(title);
		btn.setText(title);
		return view;
	}
	
	/**
	 * Off by default, so the mutators leave notifying to the caller until setAutoNotify(true).
	 */
	private boolean _autoNotify = false;
	private List<T> _objects = new ArrayList<T>();
	private LayoutInflater _inflater;
}
