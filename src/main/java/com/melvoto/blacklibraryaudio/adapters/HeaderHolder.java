/*
 * Holds a section header row and shows a title string in it.
 */
package com.melvoto.blacklibraryaudio.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvoto.blacklibraryaudio.R;

public class HeaderHolder extends RecyclerView.ViewHolder {
    private TextView title;

    public HeaderHolder(View itemView) {
        super(itemView);
        // Found once at construction so each rebind through setupWithTitle only sets the text.
        title = itemView.findViewById(R.id.row_header_title);
    }
    public void setupWithTitle(String text) {
        title.setText(text);
    }
}
