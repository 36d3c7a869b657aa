/*
 * JUnit tests for SimplePromise. Completion from another thread must wake a waiting sync, and only
 * the first succ or fail takes effect. Callbacks given to the constructor, added before completion
 * or added after it each run once with the result. A callback that throws must neither stop the
 * callbacks after it nor break succ.
 */
package v.common.unit.promise;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

public class SimplePromiseTest {

    @Test
    public void succWakesAWaiterAndRunsCallbacksOnce() throws Exception {
        List<String> heard = new ArrayList<>();
        SimplePromise<String> p = new SimplePromise<>(r -> heard.add("ctor:" + r.hr()));
        p.addCallback(r -> heard.add("before:" + r.hr()));
        // No result exists yet, so a 20 ms sync times out and returns the promise still
        // unfinished.
        assertFalse(p.sync(20).isFinish());

        Thread t = new Thread(() -> p.succ("done"));
        t.start();
        assertTrue(p.sync(5000).isSucc());
        assertEquals("done", p.hr());
        t.join(5000);
        p.addCallback(r -> heard.add("after:" + r.hr()));
        // Both late completions are ignored: the result stays "done" and no error is recorded.
        p.succ("again");
        p.fail(new Exception());
        assertEquals("done", p.hr());
        assertNull(p.error());
        // The callback added after completion ran at once with the stored result, and no callback
        // ran twice.
        assertEquals(List.of("ctor:done", "before:done", "after:done"), heard);
    }

    @Test
    public void aThrowingCallbackNeitherStopsTheOthersNorEscapes() throws Exception {
        List<String> heard = new ArrayList<>();
        List<Throwable> reported = new ArrayList<>();
        SimplePromise<String> p = new SimplePromise<>(r -> { throw new IllegalStateException("cb"); }, r -> heard.add(r.hr()));
        Thread t = new Thread(() -> {
            p.succ("done");
            heard.add("returned");
        });
        // The callback's exception reaches this handler, yet succ returns normally, as the later
        // "returned" entry proves.
        t.setUncaughtExceptionHandler((th, e) -> reported.add(e));
        t.start();
        t.join(5000);
        assertEquals(List.of("done", "returned"), heard);
        assertEquals("cb", reported.get(0).getMessage());
    }

    @Test
    public void failWakesAWaiter() throws Exception {
        SimplePromise<String> p = new SimplePromise<>();
        Exception error = new Exception("boom");
        Thread t = new Thread(() -> p.fail(error));
        t.start();
        assertTrue(p.sync().isFinish());
        assertFalse(p.isSucc());
        assertSame(error, p.error());
        // After a failure, a late succ sets no result.
        p.succ("late");
        assertNull(p.hr());
        t.join(5000);
    }
}
