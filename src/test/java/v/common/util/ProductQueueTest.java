/*
 * Stress-tests ProductQueue with three producer threads and one consumer on a queue of int[2]
 * slots made by an ObjBuilder. Each producer claims a position with product, writes its id and
 * sequence number into the slot, and publishes it with finishProduct. The consumer takes positions
 * with tryConsume and releases them with finishConsume, then per-producer order and the destroyed
 * state are checked.
 */
package v.common.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import v.ObjBuilder;

public class ProductQueueTest {

    private static ProductQueue<int[]> newQueue() {
        return new ProductQueue<>(64, new ObjBuilder<int[]>() {
            public int[] build() {
                return new int[2];
            }

            public Class<? extends int[]> getType() {
                return int[].class;
            }
        });
    }

    @Test
    public void threeProducersOneConsumer() throws Exception {
        ProductQueue<int[]> queue = newQueue();
        int perProducer = 3000;
        Thread[] producers = new Thread[3];
        for (int p = 0; p < producers.length; p++) {
            int id = p;
            producers[p] = new Thread(() -> {
                for (int i = 0; i < perProducer; i++) {
                    long pos = queue.product();
                    queue.item(pos)[0] = id;
                    queue.item(pos)[1] = i;
                    queue.finishProduct(pos);
                }
            });
            // Daemon producers cannot keep the JVM alive if they stall.
            producers[p].setDaemon(true);
            producers[p].start();
        }
        int[] next = new int[producers.length];
        long deadline = System.currentTimeMillis() + 10000;
        // The deadline bounds the loop, so a stalled queue ends the test instead of hanging it.
        for (int got = 0; got < perProducer * producers.length && System.currentTimeMillis() < deadline;) {
            long pos = queue.tryConsume(1000);
            if (pos == ProductQueue.IDX_EMTRY) {
                continue;
            }
            int[] item = queue.item(pos);
            // next[id] counts the items seen from each producer, so each producer's items must
            // arrive in the order it wrote them.
            assertEquals(next[item[0]]++, item[1]);
            queue.finishConsume(pos);
            got++;
        }
        assertArrayEquals(new int[] { perProducer, perProducer, perProducer }, next);
        for (Thread t : producers) {
            t.join(5000);
        }
        assertEquals(ProductQueue.IDX_EMTRY, queue.tryConsume(10));
        queue.destory();
        assertTrue(queue.isDestory());
        // After destory, both producing and consuming get IDX_DESTORY instead of a position.
        assertEquals(ProductQueue.IDX_DESTORY, queue.product());
        assertEquals(ProductQueue.IDX_DESTORY, queue.tryConsume(10));
    }
}
