/*
 * Forwards a row click to ListTokens.onTokenItemClick and casts the parent to ListView, so it only
 * works when set on a ListView.
 */
package com.galmerel.android.cat;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

class ListItemClickListener implements AdapterView.OnItemClickListener
{
    final ListTokens list;

    ListItemClickListener(ListTokens list)
    {
        this.list = list;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        list.onTokenItemClick((ListView) parent, view, position, id);
    }
}
