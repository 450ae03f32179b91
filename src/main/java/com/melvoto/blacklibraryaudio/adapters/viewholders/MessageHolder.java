package com.melvoto.blacklibraryaudio.adapters.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvoto.blacklibraryaudio.R;

/**
 * Holder for a full-width message row; callers set the text through textView.
 */
public class MessageHolder extends RecyclerView.ViewHolder {
    public TextView textView;

    public MessageHolder(View itemView) {
        super(itemView);

        // The inflated root may itself be the text view, in which case no child lookup is needed.
        if (itemView instanceof TextView) {
            textView = (TextView) itemView;
        } else {
            textView = itemView.findViewById(R.id.item_message_text);
        }
    }
}
