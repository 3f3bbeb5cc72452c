package com.tellazo.mobile.pcBluetooth;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Keeps named properties in one properties file per store, in the user's home
 * folder.
 */
final class AppPropertyStore {

    private AppPropertyStore() {
    }

    /**
     * Reads a property.
     * @param store String the name of the store.
     * @param key String the name of the property.
     * @return String its value, or null when it is absent.
     */
    static String getProperty(final String store, final String key) {
        return load(store).getProperty(key);
    }

    /**
     * Sets a property and saves the store at once.
     * @param store String the name of the store.
     * @param key String the name of the property.
     * @param value String the new value.
     */
    static synchronized void setProperty(final String store,
            final String key, final String value) {
        Properties properties = load(store);
        properties.setProperty(key, value);
        try (OutputStream os = new FileOutputStream(fileOf(store))) {
            properties.store(os, store);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    private static Properties load(final String store) {
        Properties properties = new Properties();
        try (InputStream is = new FileInputStream(fileOf(store))) {
            properties.load(is);
        } catch (IOException ex) {
            // a store that was never saved is empty
        }
        return properties;
    }

    private static File fileOf(final String store) {
        return new File(System.getProperty("user.home"), store + ".properties");
    }
}
