/*
 * Picks one of two map kinds at random, then the main thread keeps adding batches of 1000 keys,
 * each mapped to itself, every 3 seconds. Meanwhile ten daemon reader threads look up random keys
 * below the shared counter sSupremumIndex, and each tallies its results in its own
 * CountersContainer. A logger thread sums all containers every 300 ms and prints totals and rates.
 * Only the main thread writes the map and the counter.
 */
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads and writes a map from several threads at once, using either a normal HashMap
 * or a ConcurrentHashMap, and logs how many reads found a missing or wrong value.
 */
public class TestAsyncHashMapAccess {

    private static final String PREFIX = "STR-";

    /**
     * Each reader thread owns one instance and is its only writer; the logger reads the fields
     * without locking, so its totals are snapshots that may lag.
     */
    static class CountersContainer {
        public long accesses = 0;
        public int errors = 0;
        public int staleReads = 0;
    }

    /**
     * Volatile so readers and the logger see each new upper bound; only the main thread increments
     * it.
     */
    private static volatile int sSupremumIndex = 0;

    public static void main(String[] args) {
        final Map<String, String> map;

        if (Math.random() < 0.5) {
            map = new HashMap<>();
            System.out.println("Using normal HashMap");
        } else {
            map = new ConcurrentHashMap<>();
            System.out.println("Using ConcurrentHashMap");
        }

        // Create 10 reading threads. They will run forever.
        final ArrayList<CountersContainer> countersContainers = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            final CountersContainer cc = new CountersContainer();
            countersContainers.add(cc);
            startDaemonThread("Reader-" + i, () -> runReads(map, cc));
        }

        // Start the state logger.
        startDaemonThread("State Logger", () -> runStateLogger(countersContainers));


        // Add items to the map every 3 seconds.
        while (true) {
            for (int i = 0; i < 1000; i++) {
                // The counter rises before put runs, so a reader may pick this index before its
                // key exists and count a null.
                String s = PREFIX + sSupremumIndex++;
                map.put(s, s);
            }
            System.out.println("Added more.");
            sleep(3000);
        }
    }

    /**
     * Daemon threads do not keep the JVM running, so all workers end when main ends.
     */
    public static Thread startDaemonThread(String threadName, Runnable runnable) {
        Thread t = new Thread(runnable, threadName);
        t.setDaemon(true);
        t.start();
        return t;
    }

    public static void sleep(int ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { }
    }

    private static void runStateLogger(ArrayList<CountersContainer> countersContainers) {
        final long startTimeMs = System.currentTimeMillis();
        // noinspection InfiniteLoopStatement
        while (true) {
            sleep(300);
            final long diff = (System.currentTimeMillis() - startTimeMs) / 1000;

            long accesses = 0;
            long staleReads = 0;
            long errors = 0;
            for (CountersContainer cc : countersContainers) {
                accesses += cc.accesses;
                staleReads += cc.staleReads;
                errors += cc.errors;
            }

            // Whole seconds elapsed; this is 0 during the first second, so speed stays 0 instead
            // of dividing by zero.
            final long speed = diff < 1 ? 0 : (accesses / diff);
            // Scaled by 10000, so 5 stale reads out of 1000 accesses gives 50.
            final long stalePPercent = accesses < 1 ? 0 : (staleReads * 10000 / accesses);

            System.out.println(diff + "s" +
                    "\tMax:" + sSupremumIndex +
                    "\tAcc:" + accesses +
                    "\tSpeed:" + speed + " a/s" +
                    "\tErr:" + errors +
                    "\tStale:" + staleReads + " (" + stalePPercent + "%%)");
        }
    }

    private static void runReads(Map<String, String> map, CountersContainer cc) {
        // noinspection InfiniteLoopStatement
        while (true) {
            // Math.random() is below 1, so the index runs from 0 to sSupremumIndex-1; while the
            // counter is still 0 the index is 0 and the key is not yet present.
            final int index = (int) (Math.random() * sSupremumIndex);
            final String s = PREFIX + index;
            final String val = map.get(s);
            cc.accesses++;
            if (val == null) {
                cc.staleReads++;
            } else if (!s.equals(val)) {
                cc.errors++;
                System.out.println("Req: " + s + "\tGot: " + val);
            }
        }
    }
}
