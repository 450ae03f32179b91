/*
 * A FrameLayout that shows either an icon or an indeterminate progress spinner, one at a time, to
 * flag work in progress on an image-style control. All constructors call instantiate, which reads
 * the icon resource from XML, inflates the two children into this frame and starts idle with the
 * icon showing. setWorking swaps visibility, and the remaining setters act on the image child
 * only.
 */
package com.melvoto.blacklibraryaudio.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.RequiresApi;

import com.melvoto.blacklibraryaudio.R;

public class WorkableImageView extends FrameLayout {


    /**
     * Tracks the last setWorking value; false after construction, matching the visible icon.
     */
    private boolean working;
    private ProgressBar progressBar;
    private ImageView imageView;

    public WorkableImageView(Context context) {
        super(context);
        instantiate(context, null);
    }

    public WorkableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        instantiate(context, attrs);
    }

    public WorkableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        instantiate(context, attrs);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public WorkableImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        instantiate(context, attrs);
    }

    private void instantiate(Context context, AttributeSet attrs) {

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WorkableImageView, 0, 0);
        // This is 0 when workableIcon is not set, so no image is shown until setImageResource is
        // called.
        int icon = a.getResourceId(R.styleable.WorkableImageView_workableIcon, 0);

        a.recycle();

        // The casts rely on the inflated layout putting the ProgressBar first and the ImageView
        // second.
        LayoutInflater.from(context).inflate(R.layout.view_server_image, this, true);
        progressBar = (ProgressBar) getChildAt(0);
        imageView = (ImageView) getChildAt(1);

        progressBar.setVisibility(View.GONE);

        imageView.setVisibility(View.VISIBLE);
        imageView.setImageResource(icon);
    }

    public boolean isWorking() {
        return working;
    }

    /**
     * Exactly one child is visible after each call. For example, true hides the icon and shows the
     * spinner.
     */
    public void setWorking(boolean working) {
        this.working = working;
        progressBar.setVisibility(working ? View.VISIBLE : View.GONE);
        imageView.setVisibility(working ? View.GONE : View.VISIBLE);
    }

    public void setImageResource(int resId) {
        imageView.setImageResource(resId);
    }

    /**
     * This changes the alpha of the whole ImageView (0 transparent to 1 opaque), not the drawable,
     * and the spinner is left unaffected.
     */
    public void setImageAlpha(float alpha) {
        imageView.setAlpha(alpha);
    }

}
