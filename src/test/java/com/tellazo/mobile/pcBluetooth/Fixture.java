/*
 * Shared setup for the pcBluetooth tests: it lays out a test home with documents, applications and
 * settings, builds one BluetoothPlugin on first use and hands that same instance to every test
 * class, and starts extra Java processes that act as phones or one-shot clients on the emulated
 * Bluetooth stack. It also gives UI helpers: click runs code on the event thread, answerDialogs
 * runs code elsewhere while closing or answering the dialogs it opens, and waitFor polls a
 * condition. Because all tests share this state, each must leave files and settings as the next
 * expects.
 */
package com.tellazo.mobile.pcBluetooth;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.bluetooth.LocalDevice;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.text.JTextComponent;

import org.objenesis.ObjenesisStd;

import com.tellazo.mobile.sender.BluetoothSender;

/**
 * Builds the program behind its licence check, as the constructor of BluetoothPlugin does once the
 * check has passed, and starts stand-in phones; the same program serves every test.
 */
public final class Fixture {

    /** The program's home, with its content and apps folders. */
    public static final File HOME = new File("build/test-home").getAbsoluteFile();

    /**
     * Built once by plugin() and reused afterwards; only read and written inside that synchronized
     * method.
     */
    private static BluetoothPlugin plugin;

    static {
        // Starts each run from an empty test home, so settings saved by earlier runs are not
        // loaded.
        delete(HOME);
        delete(new File(System.getProperty("user.home")));
    }

    private Fixture() {
    }

    /**
     * The home's files are written before homeDirectory is set and the plugin built, because the
     * plugin reads its settings and lists from them; Objenesis creates the plugin without running
     * its constructor, and the private fields it would set are filled by reflection.
     */
    public static synchronized BluetoothPlugin plugin() throws Exception {
        if (plugin == null) {
            write("content/alpha.jmm", "alpha document");
            write("content/beta.jmm", "beta");
            write("content/gamma.jmm", "gamma");
            write("outside.jmm", "outside");
            write("apps/game/game.jar", "jar bytes");
            write("apps/game/game.jad", "jad bytes");
            // Hides gamma, shares the game and sets discovery frequency 1, which the distribution
            // and window tests rely on.
            write("bt_server.properties", "content.gamma=hidden\nj2meapp.game=shared\nj2meapp.devicediscoveryfreq=1\n");
            set(null, "homeDirectory", HOME.getPath());
            BluetoothPlugin p = new ObjenesisStd().newInstance(BluetoothPlugin.class);
            LicenseVerifier config = new LicenseVerifier();
            set(p, "config", config);
            set(p, "progressThreads", new Hashtable());
            set(p, "transferManager", new BluetoothSender(false, p, config.getRunningNo()));
            p.stopIcon = icon("/stop2.png");
            p.startIcon = icon("/start2.png");
            p.btOffIcon = icon("/bt-off16x16.png");
            p.btOnIcon = icon("/bt-on16x16.png");
            p.phoneIcon = icon("/phone.gif");
            p.onIcon = icon("/st-on.png");
            p.offIcon = icon("/st-off.png");
            p.settings = settings();
            // The UI is built on the event thread and waited for before the startup task runs
            // against it.
            EventQueue.invokeAndWait(new UiInitTask(p, p));
            AppStartup.init();
            new Thread(new StartupTask(p)).start();
            // The server runs on its own thread; it counts as started once some thread's stack
            // holds a ConnectionHandler frame.
            waitFor("the document server", () -> Thread.getAllStackTraces().values().stream().anyMatch(
                    trace -> Arrays.stream(trace).anyMatch(frame -> frame.getClassName().equals(ConnectionHandler.class.getName()))));
            // Assigned only after start-up has finished, so a failure leaves it null and the next
            // call builds again.
            plugin = p;
        }
        return plugin;
    }

    public static BluetoothSender sender() throws Exception {
        return plugin().getTransferManager();
    }

    public static BluetoothServerFrame frame() throws Exception {
        return plugin().frame;
    }

    public static String localAddress() throws Exception {
        return LocalDevice.getLocalDevice().getBluetoothAddress();
    }

    private static ImageIcon icon(String name) {
        return new ImageIcon(Fixture.class.getResource(name));
    }

    /**
     * Every field set here is declared on BluetoothPlugin; a null target sets a static field, as
     * for homeDirectory.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        Field field = BluetoothPlugin.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** The program's settings file, as the constructor loads it. */
    private static Properties settings() throws Exception {
        Properties settings = new Properties();
        // Read afresh on every call, so saved reflects what the program last wrote to the file.
        try (FileInputStream in = new FileInputStream(new File(HOME, "bt_server.properties"))) {
            settings.load(in);
        }
        return settings;
    }

    /** The value saved in the program's settings file. */
    public static String saved(String key) throws Exception {
        return settings().getProperty(key);
    }

    public static File write(String name, String text) throws Exception {
        File file = new File(HOME, name);
        // Parent folders are created as needed, so nested names such as apps/game/game.jar work on
        // an empty home.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    public static void delete(File file) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion;
        // folders are emptied first because File.delete does not remove a non-empty folder.
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        file.delete();
    }

    public static void waitFor(String what, BooleanSupplier condition) throws Exception {
        // Polls every 100 ms for up to 60 seconds and fails the test with the description when
        // time runs out.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
            Thread.sleep(100);
        }
    }

    /** Runs the action on the event thread and waits for it. */
    public static void click(Runnable action) {
        try {
            EventQueue.invokeAndWait(action);
        } catch (Exception e) {
            // invokeAndWait throws checked exceptions; wrapping them lets lambdas call click
            // without a throws clause.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the action and answers the dialogs it raises until it ends: a file chooser approves
     * choice, or is cancelled when choice is null; any other dialog is closed. Returns the texts of
     * the dialogs.
     */
    public static List<String> answerDialogs(Runnable action, final File choice) throws Exception {
        final List<String> seen = new Vector<String>();
        // The action runs on its own thread because a modal dialog blocks its caller until
        // answered, and this thread must stay free to answer it.
        Thread thread = new Thread(action);
        thread.start();
        long end = System.currentTimeMillis() + 60000;
        // Every 200 ms the showing dialogs are handled on the event thread, until the action ends
        // or 60 seconds pass.
        while (thread.isAlive() && System.currentTimeMillis() < end) {
            EventQueue.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    for (Window window : Window.getWindows()) {
                        if (window instanceof JDialog && window.isShowing()) {
                            JFileChooser chooser = find((Container) window, JFileChooser.class);
                            if (chooser == null) {
                                seen.add(texts(window));
                                window.dispose();
                            } else if (choice == null) {
                                // The chooser's record holds its current directory and filter
                                // description, so tests can check where it opened and what it
                                // offers.
                                seen.add("chooser " + chooser.getCurrentDirectory() + " " + chooser.getFileFilter().getDescription());
                                chooser.cancelSelection();
                            } else {
                                seen.add("chooser " + chooser.getCurrentDirectory() + " " + chooser.getFileFilter().getDescription());
                                chooser.setSelectedFile(choice);
                                chooser.approveSelection();
                            }
                        }
                    }
                }
            });
            Thread.sleep(200);
        }
        // Gives the action up to one second to finish after the last dialog was answered.
        thread.join(1000);
        return seen;
    }

    /**
     * Depth-first search returning the first component of the type, or null when none is found.
     */
    private static <T> T find(Container container, Class<T> type) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                return type.cast(component);
            }
            if (component instanceof Container) {
                T found = find((Container) component, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String texts(Component component) {
        // Collects label and text component texts depth-first, each followed by a space.
        String text = component instanceof JLabel ? ((JLabel) component).getText() + " "
                : component instanceof JTextComponent ? ((JTextComponent) component).getText() + " " : "";
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                text += texts(child);
            }
        }
        return text;
    }

    /** A stand-in phone started as its own process. */
    public static final class Phone {
        public final Process process;
        /**
         * A StringBuffer because a reader thread appends to it while tests read it.
         */
        public final StringBuffer output = new StringBuffer();
        /**
         * Set from the process's start line once that line has been read.
         */
        public String address;

        Phone(Process process) {
            this.process = process;
        }

        public void stop() throws Exception {
            // Waits up to 10 seconds for the process to end before returning.
            process.destroy();
            process.waitFor(10, TimeUnit.SECONDS);
        }
    }

    /**
     * Starts a JVM on the test class path with the bluecove emulator stack; a deviceId of 0 or
     * below adds no device id property, and error output is merged into standard output.
     */
    private static ProcessBuilder java(int deviceId, String... args) {
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-Dbluecove.stack=emulator"));
        if (deviceId > 0) {
            command.add("-Dbluecove.deviceID=" + deviceId);
        }
        command.add("StandInPhone");
        command.addAll(Arrays.asList(args));
        return new ProcessBuilder(command).redirectErrorStream(true);
    }

    /** Starts a discoverable phone that saves what is pushed to it in inbox, or offers no push service when inbox is null. */
    public static Phone phone(int deviceId, File inbox) throws Exception {
        if (inbox != null) {
            inbox.mkdirs();
        }
        // An inbox path as the only argument gives the phone a push service; no arguments gives
        // none.
        final Phone phone = new Phone(java(deviceId, inbox == null ? new String[0] : new String[] {inbox.getPath()}).start());
        final BufferedReader reader = new BufferedReader(new InputStreamReader(phone.process.getInputStream()));
        String line;
        // Lines before the one starting with "phone " are kept as output; that line's second word
        // is the address, so "phone A ready" gives address A.
        while ((line = reader.readLine()) != null && !line.startsWith("phone ")) {
            phone.output.append(line).append('\n');
        }
        assertTrue(line != null, "the phone did not start: " + phone.output);
        phone.address = line.split(" ")[1];
        // The rest of the output is drained on another thread so the process does not block on a
        // full pipe and the tests can search what it printed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        phone.output.append(line).append('\n');
                    }
                } catch (Exception e) {
                }
            }
        }).start();
        return phone;
    }

    /** Sends one request to the program's document server from a phone and returns what it printed. */
    public static String client(String... request) throws Exception {
        // The first arguments make the process a client of this machine's Bluetooth address.
        List<String> args = new ArrayList<String>(Arrays.asList("client", localAddress()));
        args.addAll(Arrays.asList(request));
        Process process = java(0, args.toArray(new String[0])).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // Reading to the end of the stream before waitFor keeps the process from blocking on a
        // full output pipe.
        for (int n; (n = process.getInputStream().read(buffer)) != -1;) {
            out.write(buffer, 0, n);
        }
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), "the client did not end");
        return out.toString("UTF-8");
    }
}
