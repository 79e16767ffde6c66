/*
 * Activity that shows the preferences fragment below a toolbar with an up button. Its static
 * getDefaultPlayMode reads the value the fragment edits under "DEFAULT_PLAY_MODE" in the default
 * shared preferences.
 */
package com.mivorio.dev599241.app626400;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences
  extends AppCompatActivity
{
  protected Toolbar toolbar;
  
  public static PlaybackSource getDefaultPlayMode(Context context)
  {
    PlaybackSource playMode = PlaybackSource.STREAM;
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    if (preferences != null) {
      // Gives STREAM when the key is absent; a stored value must be the name of a PlaybackSource
      // constant, or valueOf throws.
      playMode = PlaybackSource.valueOf(preferences.getString("DEFAULT_PLAY_MODE", PlaybackSource.STREAM.name()));
    }
    return playMode;
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.podcast_preferences_layout);
    // replace runs on every onCreate, so after recreation a new fragment takes the place of any
    // restored one in the container.
    getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();
    toolbar = (Toolbar)findViewById(R.id.toolbar);
    if (toolbar != null) {
      // The toolbar must be installed before getSupportActionBar, which otherwise returns the
      // theme's action bar or null.
      setSupportActionBar(toolbar);
    }
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null)
    {
      actionBar.show();
      actionBar.setDisplayShowCustomEnabled(false);
      actionBar.setDisplayShowTitleEnabled(true);
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setHomeButtonEnabled(true);
      actionBar.setTitle(R.string.options_menu_preferences);
    }
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    if (item.getItemId() == android.R.id.home) {
      // Up finishes the activity, and the item is still passed on to super.
      finish();
    }
    return super.onOptionsItemSelected(item);
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
  }
  
  @Override
  protected void onStart()
  {
    super.onStart();
  }
  
  @Override
  protected void onStop()
  {
    super.onStop();
    AdHelper.pauseAds(this);
  }
}
