/*
 * A FrameLayout that shows either a text label or an indeterminate progress spinner, one at a
 * time, so a caller can mark an action as in progress. Every constructor funnels into instantiate,
 * which reads the label and spinner colour from XML attributes, inflates the child layout into
 * this frame and starts in the idle state. setWorking then swaps which child is visible, and the
 * text accessors go straight to the label.
 */
package com.melvoto.blacklibraryaudio.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import com.melvoto.blacklibraryaudio.R;

public class WorkableButton extends FrameLayout {

    private final static String TAG = "WorkableButton";

    /**
     * Mirrors the last value passed to setWorking; starts false, matching the idle visibility set
     * in instantiate.
     */
    private boolean working;
    private ProgressBar progressBar;
    private TextView button;

    public WorkableButton(Context context) {
        super(context);
        instantiate(context, null);
    }

    public WorkableButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        instantiate(context, attrs);
    }

    public WorkableButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        instantiate(context, attrs);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public WorkableButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        instantiate(context, attrs);
    }

    private void instantiate(Context context, AttributeSet attrs) {

        // attrs is null from the one-argument constructor; missing attributes then fall back to
        // the defaults read below.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WorkableButton, 0, 0);

        String text = a.getString(R.styleable.WorkableButton_workableText);
        // The spinner tint falls back to the app's bla_red colour when the attribute is absent.
        int indColour = a.getColor(R.styleable.WorkableButton_workableIndicatorColor, ContextCompat.getColor(context, R.color.bla_red));

        // Values are copied into locals first because the TypedArray must not be read after
        // recycle.
        a.recycle();

        // A missing or empty label is logged and replaced with an empty label, so setText below
        // never receives null.
        if (TextUtils.isEmpty(text)) {
            Log.w(TAG, "instantiate: failed to get a string");
            text = "";
        }

        // With attachToRoot true the layout's views become direct children of this frame. The
        // casts below assume child 0 is the ProgressBar and child 1 the TextView, so reordering
        // the layout breaks them.
        LayoutInflater.from(context).inflate(R.layout.view_server_button, this, true);
        progressBar = (ProgressBar) getChildAt(0);
        button = (TextView) getChildAt(1);

        // Indeterminate tint lists exist only from Lollipop, so older devices keep the spinner's
        // default colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            progressBar.setIndeterminateTintList(ColorStateList.valueOf(indColour));
        }

        progressBar.setVisibility(View.GONE);

        button.setVisibility(View.VISIBLE);
        button.setText(text);
    }

    public boolean isWorking() {
        return working;
    }

    /**
     * Both children are toggled together so exactly one is shown; the flag itself only feeds
     * isWorking.
     */
    public void setWorking(boolean working) {
        this.working = working;
        progressBar.setVisibility(working ? View.VISIBLE : View.GONE);
        button.setVisibility(working ? View.GONE : View.VISIBLE);
    }

    public void setText(String text) {
        button.setText(text);
    }

    public void setText(int resId) {
        button.setText(resId);
    }

    public CharSequence getText() {
        return button.getText();
    }
}
