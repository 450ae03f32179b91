package com.melvoto.blacklibraryaudio;

import android.os.Bundle;

import butterknife.ButterKnife;

import com.melvoto.blacklibraryaudio.utils.App;

/**
 * Launcher: the store front inside the navigation drawer.
 */
public class MainActivity extends NavDrawerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated activity gets its fragment back from the saved state, so it is added only
        // once.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_content, new StorefrontFragment())
                    .commit();
        }

        // Shows the Play Services error dialog when they are missing; the store still opens.
        App.checkGooglePlayServices(this);
    }

    @Override
    protected void setupUI() {
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
    }

    @Override
    protected int getSelectedItem() {
        return R.id.nav_store;
    }
}
