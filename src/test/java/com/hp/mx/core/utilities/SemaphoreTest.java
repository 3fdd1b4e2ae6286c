/*
 * Checks the Semaphore's count through waitForSingleObject, releaseSemaphore and getCurrentLocks:
 * taking up to the maximum, timing out, waking a blocked waiter, and refusing a release that would
 * go below zero.
 */
package com.hp.mx.core.utilities;

import org.junit.jupiter.api.Test;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class SemaphoreTest {

	@Test
	void takesUpToTheMaximumThenTimesOut() {
		// Starts at 0 taken with a maximum of 2, so two waits succeed and the third waits its full
		// 200 ms before TIMEOUT, leaving the count at 2.
		Semaphore s = new Semaphore(0, 2);
		assertEquals(Semaphore.SUCCESS, s.waitForSingleObject(100, false));
		assertEquals(Semaphore.SUCCESS, s.waitForSingleObject(100, false));
		long start = System.currentTimeMillis();
		assertEquals(Semaphore.TIMEOUT, s.waitForSingleObject(200, false));
		assertEquals(true, System.currentTimeMillis() - start >= 200);
		assertEquals(2, s.getCurrentLocks());
		// With true as the second argument, a timed-out wait is still counted: 2 becomes 3 even
		// though TIMEOUT is returned.
		assertEquals(Semaphore.TIMEOUT, s.waitForSingleObject(50, true));
		assertEquals(3, s.getCurrentLocks());
	}

	@Test
	void aWaiterWakesOnRelease() throws Exception {
		Semaphore s = new Semaphore(1, 1);
		CompletableFuture<Integer> waiter = CompletableFuture.supplyAsync(() -> s.waitForSingleObject(10000, false));
		Thread.sleep(200);
		assertFalse(waiter.isDone());
		assertEquals(Semaphore.SUCCESS, s.releaseSemaphore(1));
		assertEquals(Semaphore.SUCCESS, waiter.get(5, TimeUnit.SECONDS));
		assertEquals(1, s.getCurrentLocks());
	}

	@Test
	void refusesAReleaseBelowZero() {
		Semaphore s = new Semaphore(1, 3);
		// Releasing 2 from a count of 1 would give -1, so INVALID_INCREMENT is returned and the
		// count stays 1.
		assertEquals(Semaphore.INVALID_INCREMENT, s.releaseSemaphore(2));
		assertEquals(1, s.getCurrentLocks());
		assertEquals(Semaphore.SUCCESS, s.releaseSemaphore(1));
		assertEquals(0, s.getCurrentLocks());
	}
}
