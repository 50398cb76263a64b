package com.syrivan.FGCVallter;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Each test gets a new application with new files, but the app's singletons are static and would keep the previous
 * test's context, databases and preferences: before each test they are let go, as a new process would have them.
 * (A Robolectric plugin, named in META-INF/services.)
 */
public class ResetSingletons implements TestEnvironmentLifecyclePlugin {
    private static final String[] SINGLETONS = {
            "Utils.UploadQueue", "BackgroundManager", "Helpers.VolleyCacheHelper", "Helpers.VolleyHelper",
            "Helpers.SharedPreferencesHelper", "Databases.DataBaseHelperSkitudeGeophotos",
            "Databases.DataBaseHelperFavResorts", "Databases.DataBaseHelperSkitudeData",
            "Databases.DataBaseHelperPoisNotification", "Databases.DataBaseHelperAppData",
            "Databases.DataBaseHelperSkitudeTrackTypes", "Databases.DataBaseHelperSkitudeFF",
            "Databases.DataBaseHelperStrings", "Databases.DataBaseHelperSkitudeRTDATA",
            "Databases.DataBaseHelperSkitudeTracking", "Databases.DataBaseHelperSkitudePois_Dynamic"};

    @Override
    public void onSetupApplicationState() {
        for (String name : SINGLETONS) {
            try {
                Class<?> c = Class.forName("com.syrivan.skitudelibrary." + name);
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
