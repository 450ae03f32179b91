/*
 * Shows a list of chapters handed over by another screen and lets the user jump playback to one of
 * them. getIntent packs the chapter list as JSON text, plus the current chapter index, into the
 * launch Intent. onCreate unpacks both and fills a vertical list through ChapterAdapter, which
 * then calls back into isCurrent and chapterSelected. Choosing a chapter seeks the shared player
 * and closes the screen.
 */
package com.melvoto.blacklibraryaudio;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melvoto.blacklibraryaudio.adapters.ChapterAdapter;
import com.melvoto.blacklibraryaudio.api.ApiManager;
import com.melvoto.blacklibraryaudio.media.MediaPlayerManager;
import com.melvoto.blacklibraryaudio.models.Chapter;
import com.melvoto.blacklibraryaudio.utils.ChapterItemDecoration;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class ChapterListingActivity extends AppCompatActivity implements ChapterAdapter.ChapterAdapterListeners {

    private static final String KEY_CHAPTERS = "key_chapters";
    private static final String KEY_CURRENT_POSITION = "key_current_pos";

    @BindView(R.id.toolbar) Toolbar toolbar;
    @BindView(R.id.activity_chapter_listing) RecyclerView recyclerView;

    /**
     * Index of the chapter now playing, read from the Intent; it stays -1 when the extra is
     * absent.
     */
    private int currentPos = -1;

    public static Intent getIntent(Context context, List<Chapter> chapters, int index) {
        Intent intent = new Intent(context, ChapterListingActivity.class);

        // The list travels as a JSON string, so Chapter needs no Parcelable support; onCreate must
        // decode it with the same shared Gson.
        String jsonChapters = ApiManager.getGson().toJson(chapters);
        intent.putExtra(KEY_CHAPTERS, jsonChapters);
        intent.putExtra(KEY_CURRENT_POSITION, index);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chapter_listing);
        ButterKnife.bind(this);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);

        Intent args = getIntent();
        currentPos = args.getIntExtra(KEY_CURRENT_POSITION, -1);

        ChapterAdapter chapterAdapter = new ChapterAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(chapterAdapter);


        // Converts 1dp to pixels for the row divider; at a density of 2.0 this gives 2.0, which
        // the cast turns into 2 px.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        recyclerView.addItemDecoration(new ChapterItemDecoration((int) px));


        String jsonChapters = args.getStringExtra(KEY_CHAPTERS);
        // The anonymous TypeToken subclass keeps the generic List<Chapter> type, which a plain
        // class literal would lose to erasure.
        List<Chapter> chapters = ApiManager.getGson().fromJson(jsonChapters, new TypeToken<List<Chapter>>() {
        }.getType());

        chapterAdapter.setChapters(chapters);
    }

    @Override public boolean isCurrent(Chapter chapter) {
        return chapter.isCurrent(currentPos);
    }

    @Override public void chapterSelected(Chapter chapter) {
        // Seeks the shared player to the chapter's start, then finishes so the user goes back to
        // the previous screen.
        MediaPlayerManager.getInstance().seekTo(chapter.getStartTime());
        finish();

    }
}
