/*
 * Stores a chosen language code in the default shared preferences and returns a Context whose
 * resources use that language. loadLocale reads the saved code, falling back to the caller's
 * value, and hands it to setLocale, which saves it and rebuilds the configuration. Either path
 * therefore persists the language it applies and changes the process default locale.
 */
package app.locale;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Locale;

public class LocaleHelper
{
  private static final String SELECTED_LANGUAGE = "Locale.Helper.Selected.Language";

  private static String getSavedLanguage (Context context, String lang)
  {
    // The passed lang is used only while no language has been saved under the key.
    return PreferenceManager.getDefaultSharedPreferences(context).getString(SELECTED_LANGUAGE, lang);
  }

  public static Context loadLocale (Context context, String lang)
  {
    String language = getSavedLanguage(context, lang);
    return setLocale(context, language);
  }

  private static void saveLanguage (Context context, String language)
  {
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = sp.edit();
    editor.putString(SELECTED_LANGUAGE, language);
    // apply() updates the in-memory preferences at once and writes to disk in the background.
    editor.apply();
  }

  public static Context setLocale (Context context, String language)
  {
    saveLanguage(context, language);
    return updateResources(context, language);
  }
  
  @TargetApi(Build.VERSION_CODES.N)
  private static Context updateResources (Context context, String language)
  {
    Locale locale = new Locale(language);
    Locale.setDefault(locale);
    Configuration configuration = context.getResources().getConfiguration();
    configuration.setLocale(locale);
    context = context.createConfigurationContext(configuration);
    // Layout direction follows the locale, so a right-to-left language yields a right-to-left
    // layout in the returned context.
    configuration.setLayoutDirection(locale);
    return context.createConfigurationContext(configuration);
  }
}
