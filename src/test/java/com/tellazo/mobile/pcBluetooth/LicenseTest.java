/*
 * Tests the licence checks of LicenseVerifier through the dialogs they raise, and
 * BluetoothPlugin.resolveHomeDirectory both with the fixture's home cleared and with the classes
 * loaded from a copy under a folder whose name holds a space.
 */
package com.tellazo.mobile.pcBluetooth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.objenesis.ObjenesisStd;

class LicenseTest {

    @Test
    void refusesWithoutLicenseOrTrialKeyAndWhenTheChooserIsCancelled() throws Exception {
        final LicenseVerifier verifier = new LicenseVerifier();
        final AtomicBoolean valid = new AtomicBoolean(true);
        // With no licence or trial key present, the check shows two dialogs: one naming the trial
        // key file's absolute path, one saying no certificate is installed and giving the local
        // Bluetooth address.
        List<String> dialogs = Fixture.answerDialogs(() -> valid.set(verifier.checkLicense()), null);
        assertFalse(valid.get());
        assertEquals(2, dialogs.size(), dialogs.toString());
        assertTrue(dialogs.get(0).contains(new File("jmmBtSrvTrialKey.lic").getAbsolutePath()), dialogs.get(0));
        assertTrue(dialogs.get(1).contains("no license certificate installed"), dialogs.get(1));
        assertTrue(dialogs.get(1).contains(Fixture.localAddress()), dialogs.get(1));

        valid.set(true);
        // Installing with the chooser cancelled shows only the chooser and reports failure.
        dialogs = Fixture.answerDialogs(() -> valid.set(verifier.installLicense()), null);
        assertFalse(valid.get());
        assertEquals(1, dialogs.size(), dialogs.toString());
    }

    @Test
    void homeIsTheFolderAboveTheBuildFolder() throws Exception {
        BluetoothPlugin plugin = Fixture.plugin();
        Field home = BluetoothPlugin.class.getDeclaredField("homeDirectory");
        home.setAccessible(true);
        Object fixtureHome = home.get(null);
        // homeDirectory is static; clearing it makes resolveHomeDirectory compute the home instead
        // of returning the fixture's, and the finally restores it for the other tests.
        home.set(null, null);
        try {
            // Run from the project folder, the expected home is the working directory with a
            // trailing slash.
            assertEquals(new File("").getAbsolutePath() + "/", plugin.resolveHomeDirectory());
        } finally {
            home.set(null, fixtureHome);
        }

        // the same program run from a folder whose name holds a space
        File spaced = new File(Fixture.HOME, "a folder");
        Path classes = Paths.get("build/classes");
        Path copy = spaced.toPath().resolve("build/classes");
        copy.getParent().toFile().mkdirs();
        try (Stream<Path> walk = Files.walk(classes)) {
            // Files.walk lists each folder before its contents, so folders are created before the
            // files copied into them.
            for (Path from : (Iterable<Path>) walk::iterator) {
                Files.copy(from, copy.resolve(classes.relativize(from)));
            }
        }
        List<URL> path = new ArrayList<URL>();
        path.add(copy.toUri().toURL());
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            path.add(new File(entry).toURI().toURL());
        }
        // A null parent keeps this loader from delegating to the test class loader, and the copy
        // comes first on its path, so BluetoothPlugin is loaded from the copy and resolves its
        // home from there.
        try (URLClassLoader loader = new URLClassLoader(path.toArray(new URL[0]), null)) {
            Class<?> type = loader.loadClass(BluetoothPlugin.class.getName());
            Method resolve = type.getDeclaredMethod("resolveHomeDirectory");
            resolve.setAccessible(true);
            // The expected home is the folder holding the copied build/classes, space included,
            // with a trailing slash.
            assertEquals(spaced.getPath() + "/", resolve.invoke(new ObjenesisStd().newInstance(type)));
        }
    }
}
