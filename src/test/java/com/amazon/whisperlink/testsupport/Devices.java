package com.amazon.whisperlink.testsupport;

import static org.junit.Assert.assertTrue;

import com.amazon.whisperlink.core.platform.PlatformCoreManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts devices for tests: this JVM's platform, and peers as child JVMs running the start.
 * Settings are "name=value" without the "whisperlink." prefix.
 */
public final class Devices {
    private Devices() {
    }

    public static PlatformCoreManager startLocal(String... settings) throws Exception {
        System.getProperties().stringPropertyNames().stream()
                .filter(name -> name.startsWith("whisperlink.")).forEach(System::clearProperty);
        for (String setting : settings) {
            String[] nameValue = setting.split("=", 2);
            System.setProperty("whisperlink." + nameValue[0], nameValue[1]);
        }
        PlatformCoreManager platform = new PlatformCoreManager();
        platform.start();
        return platform;
    }

    /** Starts a peer device in its own JVM and returns once it serves. */
    public static Process startPeer(String... settings) throws IOException {
        return startPeer(PlatformCoreManager.class, new ArrayList<String>(), settings);
    }

    /** Runs main in a peer JVM, returns once it prints "Device ", and adds its later lines to output. */
    public static Process startPeer(Class<?> main, List<String> output, String... settings) throws IOException {
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("java.home") + "/bin/java");
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        for (String setting : settings) {
            command.add("-Dwhisperlink." + setting);
        }
        command.add(main.getName());
        Process peer = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(peer.getInputStream()));
        String line;
        while ((line = reader.readLine()) != null && !line.startsWith("Device ")) {
            // skip until the start prints the device
        }
        assertTrue("peer did not start", line != null);
        new Thread(() -> reader.lines().forEach(output::add)).start();
        return peer;
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }
}
