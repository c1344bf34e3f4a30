/*
 * Three typed lookups share one generic helper that asks ServiceLoader for the first provider.
 */
package com.lt.plugin;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * Finds the installed plug-ins: each is the first that ServiceLoader finds, else null.
 */
public class PluginManager {
    public static ExtensionHandler getExtensionHandler() {
        return first(ExtensionHandler.class);
    }

    public static FilePickerPlugin getFilePicker() {
        return first(FilePickerPlugin.class);
    }

    public static IAudioRecorder getAudioRecorder() {
        return first(IAudioRecorder.class);
    }

    private static <T> T first(Class<T> type) {
        // A new ServiceLoader is made on each call, so each call creates a fresh instance of the
        // first provider registered under this class loader.
        Iterator<T> plugins = ServiceLoader.load(type, PluginManager.class.getClassLoader()).iterator();
        return plugins.hasNext() ? plugins.next() : null;
    }
}
