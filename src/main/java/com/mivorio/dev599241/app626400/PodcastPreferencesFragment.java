/*
 * Fragment that shows the preferences from podcast_preferences and keeps each list preference's
 * summary set to its chosen entry. It sets the play mode summary on resume and listens for changes
 * only between onResume and onPause, while the fragment is in front.
 */
package com.mivorio.dev599241.app626400;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment
  extends PreferenceFragmentCompat
  implements SharedPreferences.OnSharedPreferenceChangeListener
{
  private ListPreference playModePreference;
  
  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
  {
    addPreferencesFromResource(R.xml.podcast_preferences);
    playModePreference = ((ListPreference)findPreference("DEFAULT_PLAY_MODE"));
  }
  
  @Override
  public void onPause()
  {
    super.onPause();
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    if (preferences != null) {
      preferences.unregisterOnSharedPreferenceChangeListener(this);
    }
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
    // Requires the play mode to hold a value matching an entry, since getEntry returns null
    // otherwise and toString would throw.
    playModePreference.setSummary(playModePreference.getEntry().toString());
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    if (preferences != null) {
      preferences.registerOnSharedPreferenceChangeListener(this);
    }
  }
  
  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
  {
    // findPreference gives null for keys not on this screen, and instanceof is false for null, so
    // those keys are ignored.
    Preference preference = findPreference(key);
    if ((preference instanceof ListPreference))
    {
      ListPreference listPreference = (ListPreference)preference;
      preference.setSummary(listPreference.getEntry());
    }
  }
}
