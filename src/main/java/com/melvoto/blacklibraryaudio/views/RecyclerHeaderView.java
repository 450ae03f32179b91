/*
 * Builds a header row by inflating a layout with a title and a button into this LinearLayout, then
 * applying XML attributes: android:text becomes the title, and showButton decides whether the
 * button is kept or removed from the layout. After construction, the setters change the title,
 * button text, click listener and button visibility directly.
 */
package com.melvoto.blacklibraryaudio.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvoto.blacklibraryaudio.R;

public class RecyclerHeaderView extends LinearLayout {

    TextView title;
    Button button;
    /**
     * Holds a single attribute, so index 0 in getText below refers to android:text.
     */
    int[] attrSet = new int[] {
            android.R.attr.text
    };

    public RecyclerHeaderView(Context context) {
        super(context);
        initialise(context, null);
    }

    public RecyclerHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialise(context, attrs);
    }

    public RecyclerHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialise(context, attrs);
    }

    private void initialise(Context context, AttributeSet attrs) {

        // Attaches the inflated children to this view; the findViewById calls below depend on it.
        inflate(context, R.layout.view_recycler_header, this);
        title = findViewById(R.id.view_recycler_header_title);
        button = findViewById(R.id.view_recycler_header_button);

        // Built from code without attributes, the title and button keep whatever the layout file
        // sets.
        if(attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, attrSet);
            title.setText(typedArray.getText(0));
            typedArray.recycle();

            // The button is shown by default.
            // Hiding here uses GONE, so it takes no space.
            typedArray = context.obtainStyledAttributes(attrs, R.styleable.RecyclerHeaderView);
            boolean showButton = typedArray.getBoolean(R.styleable.RecyclerHeaderView_showButton, true);
            button.setVisibility(showButton ? View.VISIBLE : View.GONE);
            typedArray.recycle();
        }
    }

    public void setTitle(String title) {
        this.title.setText(title);
    }

    public void setButtonText(String buttonString) {
        this.button.setText(buttonString);
    }

    public void setButtonOnClickListener(View.OnClickListener listener) {
        this.button.setOnClickListener(listener);
    }

    public void setButtonHidden(boolean hidden) {
        // INVISIBLE keeps the button's space in the row, unlike the GONE used for showButton.
        this.button.setVisibility(hidden ? INVISIBLE : VISIBLE);
    }

}
