/*
 * Exercises ThreadPool through addJob alone. It uses CountDownLatch waits with timeouts so that a
 * lost job fails the test instead of hanging it. The cases cover jobs added after the workers have
 * sat idle, workers ending after they idle, jobs added by several threads at once, and a job that
 * must wait until the one busy thread is free.
 */
package edu.obranex.vis.lang;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ThreadPoolTest {

  /** Runs one job, pauses past the idle time, then runs another, twice. */
  private static void runsJobsAfterAnIdlePause(ThreadPool pool) throws Exception {
    for (int round = 0; round < 2; round++) {
      CountDownLatch done = new CountDownLatch(1);
      pool.addJob(done::countDown);
      assertTrue("job added after an idle pause ran", done.await(5, TimeUnit.SECONDS));
      // Sleeping 400 ms leaves the pool idle before the next round's job is added.
      Thread.sleep(400);
    }
  }

  @Test
  public void poolsRunJobsAddedAfterAnIdlePause() throws Exception {
    runsJobsAfterAnIdlePause(new ThreadPool(1, 2, 100));
    runsJobsAfterAnIdlePause(new ThreadPool(2, 100));
  }

  @Test
  public void idleWorkersWithoutAMinimumStopAfterTheIdleTime() throws Exception {
    ThreadPool pool = new ThreadPool(2, 100);
    // A concurrent set, because jobs add their threads from several workers at the same time.
    Set<Thread> workers = ConcurrentHashMap.newKeySet();
    CountDownLatch done = new CountDownLatch(10);
    for (int i = 0; i < 10; i++)
      pool.addJob(() -> { workers.add(Thread.currentThread()); done.countDown(); });
    assertTrue(done.await(5, TimeUnit.SECONDS));
    // Waits 600 ms after the last job; every thread that ran a job must have ended by then.
    Thread.sleep(600);
    for (Thread worker : workers)
      assertFalse("worker still alive after the idle time", worker.isAlive());
  }

  @Test
  public void jobsAddedAtOnceFromSeveralThreadsAllRun() throws Exception {
    ThreadPool pool = new ThreadPool(1);
    // Many rounds of four threads adding 50 jobs each, 200 in all to match the latch, raise the
    // odds of adders colliding inside addJob.
    for (int round = 0; round < 500; round++) {
      CountDownLatch done = new CountDownLatch(200);
      Thread[] adders = new Thread[4];
      for (int i = 0; i < adders.length; i++) {
        adders[i] = new Thread(() -> {
          for (int j = 0; j < 50; j++) { pool.addJob(done::countDown); Thread.yield(); }
        });
        adders[i].start();
      }
      assertTrue("round " + round + ": " + done.getCount() + " jobs never ran",
          done.await(3, TimeUnit.SECONDS));
    }
  }

  @Test
  public void jobsBeyondTheMaximumWaitForAFreeThread() throws Exception {
    ThreadPool pool = new ThreadPool(1);
    CountDownLatch release = new CountDownLatch(1), done = new CountDownLatch(2);
    // StringBuffer, because the jobs append to it from pool threads.
    StringBuffer order = new StringBuffer();
    pool.addJob(() -> {
      try { release.await(); } catch (InterruptedException e) { }
      order.append('a');
      done.countDown();
    });
    pool.addJob(() -> { order.append('b'); done.countDown(); });
    Thread.sleep(100);
    // After 100 ms with the first job blocked, the second must not have run yet.
    assertTrue(order.length() == 0);
    release.countDown();
    assertTrue(done.await(5, TimeUnit.SECONDS));
    // 'a' comes before 'b', so the second job ran only after the first was released.
    assertTrue(order.toString().equals("ab"));
  }
}
