/*
 * Adapter that keeps its own reference to the list of strings it shows and inflates one row per
 * item, setting the row's text from that string.
 */
package com.galmerel.android.cat;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class TokenListAdapter extends ArrayAdapter
{
    Activity activity;
    ArrayList items;
    int itemLayoutRes;
    int textViewId;
    int iconViewId;

    /**
     * Casts to String, so any other type throws ClassCastException. It writes straight to the list
     * without the change notification ArrayAdapter.add would send.
     */
    @Override
    public void add(Object obj)
    {
        String msg = (String)obj;
        items.add(msg);
    }

    @Override
    public void clear()
    {
        items.clear();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = activity.getLayoutInflater();
        // A new row is inflated on every call; convertView is not reused.
        View view = inflater.inflate(itemLayoutRes, null);
        TextView textView = (TextView) view.findViewById(textViewId);
        textView.setText((CharSequence) items.get(position));
        ImageView imageView = (ImageView) view.findViewById(iconViewId);
        return view;
    }

    protected TokenListAdapter()
    {
        super(null, 0);
    }

    TokenListAdapter(Activity activity, int itemLayoutRes, int textViewId, int iconViewId, ArrayList items)
    {
        // Passing items to super as well means the base adapter's count and this.items read the
        // same list.
        super(activity, itemLayoutRes, textViewId, items);
        this.activity = activity;
        this.itemLayoutRes = itemLayoutRes;
        this.textViewId = textViewId;
        this.iconViewId = iconViewId;
        this.items = items;
    }
}
