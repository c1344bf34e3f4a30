/*
 * Properties read by number: getValue(3) returns key "3", or null.
 */
package com.lt.app;

import java.util.Properties;

/**
 * The app's numbered settings.
 */
public class Config extends Properties {
    public String getValue(int key) {
        return getProperty(String.valueOf(key));
    }
}
