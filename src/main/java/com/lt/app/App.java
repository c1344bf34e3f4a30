package com.lt.app;

import android.app.Application;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * The application: loads the shipped config from assets.
 */
public class App extends Application {
    /**
     * Static, so it is null until onCreate runs, and hasModule throws before then.
     */
    private static Config config;

    @Override
    public void onCreate() {
        super.onCreate();
        config = new Config();
        try (InputStream in = getAssets().open("config.properties")) {
            config.load(in);
        } catch (IOException e) {
            // If the asset can't be read, config stays empty and every getValue gives null.
            e.printStackTrace();
        }
    }

    public static Config getConfig() {
        return config;
    }

    /**
     * True only when config value 0 (the purchased module ids) lists the id. The flag is true at
     * every caller and grants nothing.
     */
    public static boolean hasModule(int id, boolean flag) {
        String modules = config.getValue(0);
        // Splits on commas and the spaces around them: "51 , 54" gives 51 and 54.
        return modules != null && Arrays.asList(modules.split("\\s*,\\s*")).contains(String.valueOf(id));
    }
}
