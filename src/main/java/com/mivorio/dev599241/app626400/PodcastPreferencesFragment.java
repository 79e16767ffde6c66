package com.mivorio.dev599241.app626400;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Preference screen whose list preferences show their current entry as the summary while the
 * fragment is resumed.
 */
public class PodcastPreferencesFragment
  extends PreferenceFragmentCompat
  implements SharedPreferences.OnSharedPreferenceChangeListener
{
  private ListPreference playModePreference;
  
  @Override
  public final void a()
  {
    if (a_4 == null) {
      throw new RuntimeException("This should be called after super.onCreate.");
    }
    // Swap in the inflated preference screen and schedule binding when it changed.
    PreferenceScreen screen = a_4.a(d_3, a_4.c);
    PreferenceManager preferenceManager = a_4;
    boolean changed;
    if (screen != preferenceManager.c)
    {
      if (preferenceManager.c != null) {
        preferenceManager.c.l();
      }
      preferenceManager.c = screen;
      changed = true;
    }
    else
    {
      changed = false;
    }
    if ((changed) && (screen != null))
    {
      b = true;
      // Queues at most one pending message 1, so repeated calls bind the screen only once.
      if ((c_3) && (!e.hasMessages(1))) {
        e.obtainMessage(1).sendToTarget();
      }
    }
    // The cast requires DEFAULT_PLAY_MODE to be a ListPreference in the screen, and onResume uses
    // it without a null check.
    playModePreference = ((ListPreference)a_4.c.findPreference("DEFAULT_PLAY_MODE"));
  }
  
  @Override
  public void onPause()
  {
    super.onPause();
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    if (preferences != null) {
      // Paired with the registration in onResume, so summaries update only while visible and the
      // preferences keep no listener after pause.
      preferences.unregisterOnSharedPreferenceChangeListener(this);
    }
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
    playModePreference.a((CharSequence)playModePreference.f().toString());
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    if (preferences != null) {
      preferences.registerOnSharedPreferenceChangeListener(this);
    }
  }
  
  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
  {
    Preference preference = findPreference(key);
    // Other preference types keep their summary unchanged.
    if ((preference instanceof ListPreference))
    {
      ListPreference listPreference = (ListPreference)preference;
      preference.a(listPreference.f());
    }
  }
}
