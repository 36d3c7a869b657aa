/*
 * Shared integer constants, each scaled from LOOP_COUNT, which is 2.
 */
package v;

public interface WaitStandard {
     int LOOP_COUNT = 1 << 1;
     int YIELD_COUNT = 50 * LOOP_COUNT;
     int STOP_COUNT = 100 * LOOP_COUNT;
     int WAIT_MS = LOOP_COUNT * 5;
     int PARK_NANO = 10000 * LOOP_COUNT;
}
