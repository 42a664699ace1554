/*
 * Shows a dark, undecorated-looking window that runs a bundled shell script and mirrors its
 * output. A worker thread copies the script resource to a temporary executable file, starts it and
 * reads its merged output line by line. Each line is handed to the Swing event thread, which
 * appends it to the text area, recolors the progress bar and advances it when the line names a
 * known step. When the script ends, its exit code is printed and the window is disposed 1.5
 * seconds later.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class Main {
    /**
     * Colors shared by the header strip, text area and progress bar; fg doubles as the bar's idle
     * color.
     */
    private static final Color bg = new Color(0x1B1B1B); 
    private static final Color fg = new Color(0xA6A6A6);
    private static final Color progress = new Color(0xA157);
    /**
     * Static so the worker thread's callbacks can reach the bar created in setupGUI.
     */
    private static CustomProgressBar customProgressBar;

    public static void main(String[] args) {
        // On macOS this makes the window chrome follow the system light or dark appearance; it is
        // set before any Swing work is queued.
        System.setProperty("apple.awt.application.appearance", "system");

        SwingUtilities.invokeLater(() -> {
            JFrame frame = setupGUI();
            executeScript(frame);
        });
    }

    private static JFrame setupGUI() {
        JFrame frame = new JFrame("Update MCreator");
        
        // Extend content to the title bar area
        frame.getRootPane().putClientProperty("apple.awt.fullWindowContent", true);
        frame.getRootPane().putClientProperty("apple.awt.transparentTitleBar", true);
        
        // Add order matters: executeScript fetches the scroll pane as content-pane child 1, so the
        // header strip must stay child 0.
        frame.add(createBlackBox(), BorderLayout.NORTH);
        frame.add(createScrollPane(), BorderLayout.CENTER);
        // Nine increments fill the bar; later increments keep growing the target past the panel
        // width.
        customProgressBar = new CustomProgressBar(9);
        frame.add(customProgressBar, BorderLayout.SOUTH);

        frame.pack();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setVisible(true);
        frame.setLocationRelativeTo(null);
        return frame;
    }

    private static JPanel createBlackBox() {
        JPanel blackBox = new JPanel();
        blackBox.setBackground(bg);
        blackBox.setPreferredSize(new Dimension(600, 30));
        return blackBox;
    }

    private static JScrollPane createScrollPane() {
        JTextArea textArea = new JTextArea(30, 70);
        textArea.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
        textArea.setFont(new Font("Helvetica Neue", Font.PLAIN, 15));
        textArea.setBackground(bg);
        textArea.setForeground(fg);
        textArea.setEditable(false);

        JScrollPane scrollPane = new JScrollPane(textArea);
        // With scrollbars hidden, scrolling happens only through the caret moves in executeScript.
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setBorder(null);
        
        return scrollPane;
    }

    private static void executeScript(JFrame frame) {
        new Thread(() -> {
            try {
                // The script is bundled inside the jar, so it is copied to a real file that the OS
                // can execute.
                File tempScript = File.createTempFile("updater", ".sh");
                try (InputStream in = Main.class.getResourceAsStream("/updater.sh");
                     FileOutputStream out = new FileOutputStream(tempScript)) {
                    byte[] buffer = new byte[1024];
                    int bytesRead;
                    while ((bytesRead = in.read(buffer)) != -1) {
                        out.write(buffer, 0, bytesRead);
                    }
                }

                // ProcessBuilder runs the path directly, so without the execute bit start() would
                // fail.
                tempScript.setExecutable(true);
                ProcessBuilder processBuilder = new ProcessBuilder(tempScript.getAbsolutePath());
                // Merges stderr into stdout so error lines appear in the window and one reader
                // drains the whole output.
                processBuilder.redirectErrorStream(true);
                Process process = processBuilder.start();

                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // A per-iteration copy, because the lambda needs an effectively final
                        // value while line keeps changing.
                        String outputLine = line;
                        SwingUtilities.invokeLater(() -> {
                            // Looks the text area up through the component tree rather than a
                            // field: content-pane child 1 is the scroll pane and its child 0 is
                            // the viewport.
                            JScrollPane scrollPane = (JScrollPane) frame.getContentPane().getComponent(1);
                            JTextArea textArea = (JTextArea) ((JViewport) scrollPane.getComponent(0)).getComponent(0);
                            textArea.append(outputLine + "\n");
                            // Moving the caret to the end scrolls the view to the newest line.
                            textArea.setCaretPosition(textArea.getDocument().getLength());
                            // Any line with digits directly followed by M, such as a download size
                            // like "12M", tints the bar; all other lines reset it to fg.
                            if (outputLine.matches(".*\\d+M.*")) {
                                customProgressBar.setBarColor(progress);
                            } else {
                                customProgressBar.setBarColor(fg);
                            }
                            frame.revalidate();
                            frame.repaint();
                            // Each line containing one of these step phrases advances the bar by
                            // one unit.
                            if (outputLine.contains("Fetching the latest release information") || 
                                outputLine.contains("Locating") || 
                                outputLine.contains("Detaching previously") ||
                                outputLine.contains("Downloading") ||
                                outputLine.contains("Mounting") ||
                                outputLine.contains("Renaming") ||
                                outputLine.contains("Copying") ||
                                outputLine.contains("Moving") ||
                                outputLine.contains("Detaching the mounted") ||
                                outputLine.contains("Deleting") ||
                                outputLine.contains("Opening")
                                ) {
                                customProgressBar.increment();
                            }
                        });
                    }

                    // Reached only after the output stream closes; an InterruptedException here
                    // skips the inner catch and is handled by the outer one.
                    int exitCode = process.waitFor();
                    tempScript.delete();

                    SwingUtilities.invokeLater(() -> {
                        JScrollPane scrollPane = (JScrollPane) frame.getContentPane().getComponent(1);
                        JTextArea textArea = (JTextArea) ((JViewport) scrollPane.getComponent(0)).getComponent(0);
                        textArea.append("Script executed with exit code: " + exitCode + "\n");
                        // A one-shot Swing timer keeps the final message visible for 1.5 seconds
                        // before closing the window.
                        Timer delayTimer = new Timer(1500, e -> {
                            frame.dispose();
                            process.destroy();
                        });
                        delayTimer.setRepeats(false);
                        delayTimer.start();
                    });

                } catch (IOException e) {
                    // A read failure is only printed to the console; the window gets no message
                    // and stays open.
                    e.printStackTrace();
                }
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
                // The window shows why the script could not run and stays open until the user closes it.
                SwingUtilities.invokeLater(() -> {
                    JScrollPane scrollPane = (JScrollPane) frame.getContentPane().getComponent(1);
                    JTextArea textArea = (JTextArea) ((JViewport) scrollPane.getComponent(0)).getComponent(0);
                    textArea.append("Script could not be run: " + e.getMessage() + "\n");
                });
            }
        }).start();
    }

    /**
     * Animates a bar whose filled width is current/max of the panel width, easing current toward
     * an integer target on a 10 ms timer.
     */
    static class CustomProgressBar extends JPanel {
        private final int max;
        private double current;
        private int target;
        private final Timer timer;
        private double incr;
        private Color barColor = fg;

        public CustomProgressBar(int max) {
            this.max = max;
            this.current = 0;
            this.target = 0;
            setPreferredSize(new Dimension(-1, 5)); // Set preferred height
            setBackground(new Color(0x3B3B3B)); // Set default background color for the standby state
            timer = new Timer(10, e -> {
                // Snaps to the target once within one step, so floating-point error cannot
                // overshoot, then stops the timer.
                if (Math.abs(current - target) < incr) {
                    current = target;
                    ((Timer) e.getSource()).stop();
                } else {
                    current += incr;
                }
                repaint();
            });
        }

        public void increment() {
            target++;
            final int ticksForTransition = 50;
            // Spreads the remaining distance over 50 ticks of 10 ms, about half a second; from 0
            // to target 1, incr is 0.02. A call mid-animation recomputes incr from the current
            // position.
            incr = (target - current) / ticksForTransition;
            if (!timer.isRunning()) {
                timer.start();
            }
        }

        public void setBarColor(Color color) {
            this.barColor = color;
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            // For example, current 4.5 of max 9 on a 600-pixel-wide panel fills 300 pixels.
            int width = (int) ((current / max) * getWidth());
            g.setColor(barColor);
            g.fillRect(0, 0, width, getHeight());
        }
    }
}
