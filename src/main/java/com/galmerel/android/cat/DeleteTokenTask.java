/*
 * Runs after a key was deleted from the store. It first saves the id of the checked row, because
 * removing a row shifts the positions of the rows below it. After the removal it clears all
 * choices and has the list re-select that id, or -1 when nothing was checked. If keyId is not in
 * the adapter, nothing is removed, but the choices are still reset.
 */
package com.galmerel.android.cat;

/**
 * Removes one deleted key's row and keeps the checked key checked.
 */
class DeleteTokenTask implements Runnable
{
    final ListTokens context;
    final ListTokens list;
    final long keyId;

    DeleteTokenTask(ListTokens context, ListTokens list, long keyId)
    {
        this.context = context;
        this.list = list;
        this.keyId = keyId;
    }

    @Override
    public void run()
    {
        long checkedId = -1;
        int checked = list.listView.getCheckedItemPosition();
        if (checked >= 0 && checked < list.adapter.getCount())
            checkedId = list.adapter.getItem(checked).getKeyId();
        for (int i = 0; i < list.adapter.getCount(); i++)
        {
            OtpKey key = list.adapter.getItem(i);
            if (key.getKeyId() == keyId)
            {
                list.adapter.remove(key);
                break;
            }
        }
        list.listView.clearChoices();
        list.selectKey(checkedId);
    }
}
