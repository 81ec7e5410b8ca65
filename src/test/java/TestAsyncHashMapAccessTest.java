/*
 * Runs TestAsyncHashMapAccess as a separate JVM on the current class path and polls its redirected
 * output until a "Max:2000" logger line appears or 30 seconds pass. It then kills the process and
 * checks that each logger line's speed and stale figure agree with the counts printed beside them.
 * The other two tests call the sleep and startDaemonThread helpers directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;

public class TestAsyncHashMapAccessTest {

    /**
     * Groups in order: seconds, accesses, speed, errors, stale count and stale figure.
     */
    private static final Pattern LOGGER_LINE = Pattern.compile(
            "(\\d+)s\tMax:\\d+\tAcc:(\\d+)\tSpeed:(\\d+) a/s\tErr:(\\d+)\tStale:(\\d+) \\((\\d+)%%\\)");

    @Test
    public void programAddsKeysAndLogsConsistentFigures() throws Exception {
        File out = File.createTempFile("async-map", ".txt");
        out.deleteOnExit();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "TestAsyncHashMapAccess")
                .redirectOutput(out).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String text;
        try {
            long deadline = System.currentTimeMillis() + 30000;
            // Polls until the marker appears or the deadline passes; a timeout is caught by the
            // assertion after the loop.
            do {
                Thread.sleep(100);
                text = Files.readString(out.toPath());
            } while (!text.contains("\tMax:2000\t") && System.currentTimeMillis() < deadline);
        } finally {
            // Runs in finally so the child JVM is killed and reaped even if reading the output
            // throws.
            p.destroyForcibly().waitFor();
        }
        // Only whole lines: the process may have been stopped in the middle of one.
        String[] lines = text.substring(0, text.lastIndexOf('\n') + 1).split("\n");
        assertTrue(text, text.contains("\tMax:2000\t") && text.contains("Added more.\n"));
        boolean concurrent = lines[0].equals("Using ConcurrentHashMap");
        assertTrue(lines[0], concurrent || lines[0].equals("Using normal HashMap"));
        int loggerLines = 0;
        for (String line : lines) {
            if (!line.contains("\tMax:")) {
                continue;
            }
            Matcher m = LOGGER_LINE.matcher(line);
            assertTrue(line, m.matches());
            loggerLines++;
            long seconds = Long.parseLong(m.group(1));
            long accesses = Long.parseLong(m.group(2));
            long stale = Long.parseLong(m.group(5));
            // Speed is whole accesses per second, and zero before the first second; 7000 accesses
            // in 3 s gives 2333.
            assertEquals(line, seconds < 1 ? 0 : accesses / seconds, Long.parseLong(m.group(3)));
            // Stale figure is in hundredths of a percent: 5 stale of 2000 accesses gives
            // 5*10000/2000 = 25.
            assertEquals(line, accesses < 1 ? 0 : stale * 10000 / accesses, Long.parseLong(m.group(6)));
            // Only the ConcurrentHashMap run must report zero errors.
            if (concurrent) {
                assertEquals(line, "0", m.group(4));
            }
        }
        assertTrue(text, loggerLines > 0);
    }

    @Test
    public void sleepReturnsEarlyWhenInterrupted() {
        // The interrupt flag is set first, so sleep(20000) has to return in under 10 seconds.
        Thread.currentThread().interrupt();
        long start = System.nanoTime();
        TestAsyncHashMapAccess.sleep(20000);
        assertTrue(System.nanoTime() - start < 10_000_000_000L);
    }

    @Test
    public void startDaemonThreadRunsTheRunnableOnAStartedDaemon() throws Exception {
        AtomicReference<String> ranOn = new AtomicReference<>();
        Thread t = TestAsyncHashMapAccess.startDaemonThread("Worker",
                () -> ranOn.set(Thread.currentThread().getName()));
        assertTrue(t.isDaemon());
        // The timeout bounds the wait if the runnable never finishes.
        t.join(10000);
        assertEquals("Worker", ranOn.get());
    }
}
