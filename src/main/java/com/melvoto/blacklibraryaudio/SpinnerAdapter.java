/*
 * Array adapter for a spinner whose closed view always shows the first item, with a drawable on
 * the left and an add icon on the right when more items exist. The drop-down lists every item with
 * only the left drawable. Both views reuse convertView or else inflate the given layout, which
 * must contain spinner_item_text.
 */
package com.melvoto.blacklibraryaudio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

class SpinnerAdapter<T> extends ArrayAdapter<T> {

    private Context context;
    private T[] itemList;
    private int drawableId;
    private int layoutId;

    public SpinnerAdapter(Context context, final int layoutResourceId, final int drawableId, T[] itemList) {

        super(context, layoutResourceId, itemList);
        this.context = context;
        this.itemList = itemList;
        this.drawableId = drawableId;
        this.layoutId = layoutResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(layoutId, parent, false);
        }

        final TextView main_text = convertView.findViewById(R.id.spinner_item_text);

        // A null or empty array leaves the recycled view's text unchanged.
        if (itemList != null && itemList.length > 0) {

            // The position is ignored here: with the items ["A", "B"], the closed spinner reads
            // "A" and shows the add icon whatever the selection.
            main_text.setText(String.valueOf(itemList[0]));
            main_text.setCompoundDrawablesWithIntrinsicBounds(drawableId, 0, itemList.length > 1 ? R.drawable.ic_add : 0, 0);
        }
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(layoutId, parent, false);
        }

        final TextView main_text = convertView.findViewById(R.id.spinner_item_text);

        if (itemList != null && itemList.length > 0) {

            // Unlike getView, each drop-down row shows its own item.
            main_text.setText(String.valueOf(itemList[position]));
            main_text.setCompoundDrawablesWithIntrinsicBounds(drawableId, 0, 0, 0);
        }
        return convertView;
    }

}
