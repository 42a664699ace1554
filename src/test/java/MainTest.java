/*
 * Integration tests that start a python3 release server once, wipe and reseed the working folders
 * under target/it before each test, then call the program's main method and poll until its window
 * has opened and closed. Each test then reads the window's log text and checks that steps appear
 * in order. It also inspects the app's version file, the trash and the tmp folder. In the update
 * case it also paints the progress bar offscreen. The server process is shared by all tests and
 * destroyed after the last one.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the updater window as the program does, against the stand-ins in stubs/. The script's
 * environment (stubs first on PATH, RELEASE_URL, APPLICATIONS_DIR, HOME and TMPDIR under target/it)
 * is set for this JVM in the Surefire settings of pom.xml.
 */
class MainTest {
    private static final Path run = Path.of("target/it");
    private static final Path release = run.resolve("release");
    private static final Path applications = run.resolve("Applications");
    private static final Path trash = run.resolve("home/.Trash");
    private static final Path tmp = run.resolve("tmp");
    /**
     * Set in startReleaseServer and destroyed in stopReleaseServer, so one server serves every
     * test.
     */
    private static Process server;

    @BeforeAll
    static void startReleaseServer() throws Exception {
        Files.createDirectories(release);
        server = new ProcessBuilder("python3", "stubs/release-server.py", "18765", release.toString()).inheritIO().start();
        // Polls the port until a TCP connect succeeds, so no test runs before the server listens;
        // attempts run from tries 0 to 100 with a 100 ms sleep after each failure, so about 10
        // seconds pass before the last failure is rethrown.
        for (int tries = 0; ; tries++) {
            try (Socket socket = new Socket("127.0.0.1", 18765)) {
                return;
            } catch (IOException e) {
                if (tries == 100) throw e;
                Thread.sleep(100);
            }
        }
    }

    @AfterAll
    static void stopReleaseServer() {
        server.destroy();
    }

    @BeforeEach
    void clearRun() throws Exception {
        for (Path folder : List.of(release, applications, run.resolve("home"), tmp, run.resolve("build"))) {
            if (Files.exists(folder)) {
                try (Stream<Path> paths = Files.walk(folder)) {
                    // Reverse order deletes children before their parents, because Files.delete
                    // fails on a non-empty directory; for example a/b/c goes before a/b and a.
                    for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) Files.delete(path);
                }
            }
            Files.createDirectories(folder);
        }
        // An asset listed ahead of any disk image, which the script has to pass over.
        Files.writeString(release.resolve("Tool-2.0-linux.tar.gz"), "not a disk image");
    }

    @Test
    void updatesTheInstalledAppFromTheReleaseImage() throws Exception {
        app(applications, "1");
        Files.createDirectories(tmp.resolve("updater-mount/Tool.app")); // left mounted by an earlier run
        releaseImage();

        JFrame frame = runUpdater();

        assertSteps(log(frame), "Fetching the latest release information", "Locating", "Detaching previously",
                "Downloading", "Mounting", "Renaming", "Copying", "Moving", "Detaching the mounted", "Deleting",
                "Opening", "Script executed with exit code: 0");
        assertEquals("2", version(applications.resolve("Tool.app")));
        // Exactly one app must be in the trash, and it must be the old version 1.
        try (Stream<Path> trashed = Files.list(trash)) {
            assertEquals(List.of("1"), trashed.map(MainTest::version).toList());
        }
        assertEmpty(tmp);
        // Index 2 of the content pane is taken as the progress bar, just as log() takes index 1 as
        // the scroll pane; changing the window's component order breaks both casts.
        JComponent bar = (JComponent) frame.getContentPane().getComponent(2);
        BufferedImage painted = new BufferedImage(bar.getWidth(), bar.getHeight(), BufferedImage.TYPE_INT_RGB);
        SwingUtilities.invokeAndWait(() -> bar.paint(painted.getGraphics()));
        // The top-right pixel differs from the bar's background only when the painted fill reaches
        // the bar's full width.
        assertNotEquals(bar.getBackground().getRGB(), painted.getRGB(bar.getWidth() - 1, 0), "the bar is full");
    }

    @Test
    void stopsWithoutTouchingTheAppWhenTheReleaseHasNoDiskImage() throws Exception {
        app(applications, "1");

        String log = log(runUpdater());

        // (?s) lets .* span newlines; the log must end with a non-zero exit code and one newline,
        // so 0 or a code with a leading zero fails.
        assertTrue(log.matches("(?s).*Script executed with exit code: [1-9]\\d*\n"), log);
        assertFalse(log.contains("Downloading"), log);
        assertEquals("1", version(applications.resolve("Tool.app")));
        assertEmpty(tmp);
    }

    /** Starts the program and waits until its window has closed. */
    private static JFrame runUpdater() throws Exception {
        // Frames that existed before the call are ignored, so windows left by earlier tests are
        // not mistaken for the new one.
        Set<Frame> before = Set.of(Frame.getFrames());
        Main.main(new String[0]);
        long deadline = System.currentTimeMillis() + 60_000;
        Frame frame = null;
        boolean shown = false;
        // Stops only after the window has been seen displayable and then is no longer displayable,
        // meaning it was disposed; while frame is still null, !shown short-circuits before
        // isDisplayable is called.
        while (!shown || frame.isDisplayable()) {
            assertTrue(System.currentTimeMillis() < deadline, "the window opens and closes");
            Thread.sleep(100);
            // If several new frames exist, the last one in the array wins.
            for (Frame f : Frame.getFrames()) if (!before.contains(f)) frame = f;
            shown |= frame != null && frame.isDisplayable();
        }
        return (JFrame) frame;
    }

    private static String log(JFrame frame) {
        JScrollPane scrollPane = (JScrollPane) frame.getContentPane().getComponent(1);
        return ((JTextArea) scrollPane.getViewport().getView()).getText();
    }

    private static void assertSteps(String log, String... steps) {
        int at = 0;
        for (String step : steps) {
            // Each search starts at the previous match, so the steps must appear in the given
            // order, though a step may match at the same position as the one before.
            at = log.indexOf(step, at);
            assertTrue(at >= 0, step + " in order in:\n" + log);
        }
    }

    private static void app(Path folder, String version) throws IOException {
        Path contents = Files.createDirectories(folder.resolve("Tool.app/Contents"));
        Files.writeString(contents.resolve("version"), version);
    }

    /** Puts a disk image holding version 2 of the app into the release; the stand-in's images are tar archives. */
    private static void releaseImage() throws Exception {
        app(run.resolve("build"), "2");
        String image = release.resolve("Tool-2.0.dmg").toString();
        // Packs build/Tool.app into a tar archive under the .dmg name, and the test requires tar's
        // exit code to be 0 before continuing.
        Process tar = new ProcessBuilder("tar", "-cf", image, "-C", run.resolve("build").toString(), "Tool.app").start();
        assertEquals(0, tar.waitFor());
    }

    private static String version(Path app) {
        try {
            return Files.readString(app.resolve("Contents/version"));
        } catch (IOException e) {
            // Wrapped unchecked so version can serve as a stream map function, which cannot throw
            // IOException.
            throw new AssertionError(e);
        }
    }

    private static void assertEmpty(Path folder) throws IOException {
        try (Stream<Path> left = Files.list(folder)) {
            // Comparing with an empty list makes a failure print whatever entries were left
            // behind.
            assertEquals(List.of(), left.toList());
        }
    }
}
