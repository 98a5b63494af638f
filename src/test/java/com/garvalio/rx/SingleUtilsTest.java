package com.garvalio.rx;

import static com.garvalio.commands.CommandEngineJobsTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The chain shape CommandExecuter.runChain builds: each value mapped through a deferred single on
 * a background scheduler, observed on the main looper, delivered to a Subscriber.
 */
@RunWith(RobolectricTestRunner.class)
public class SingleUtilsTest {

    @Test
    public void flatMapSingleRunsInOrderOffTheMainThreadAndDeliversOnIt() {
        List<Thread> workers = new CopyOnWriteArrayList<>();
        List<Integer> got = new CopyOnWriteArrayList<>();
        List<Thread> deliveredOn = new CopyOnWriteArrayList<>();
        boolean[] done = new boolean[1];

        SingleUtils.flatMapSingle(Observable.from(Arrays.asList(1, 2, 3)), (Integer v) -> Observable.fromCallable(() -> {
                    workers.add(Thread.currentThread());
                    return v * 10;
                }))
                .subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Integer>() {
                    @Override
                    public void onNext(Integer value) {
                        got.add(value);
                        deliveredOn.add(Thread.currentThread());
                    }

                    @Override
                    public void onError(Throwable e) {
                        throw new AssertionError(e);
                    }

                    @Override
                    public void onCompleted() {
                        done[0] = true;
                    }
                });
        // Nothing reaches the subscriber until the main looper runs.
        assertTrue(got.isEmpty());

        await(() -> done[0]);

        assertEquals(Arrays.asList(10, 20, 30), got);
        for (Thread worker : workers) {
            assertNotSame(Looper.getMainLooper().getThread(), worker);
        }
        for (Thread thread : deliveredOn) {
            assertSame(Looper.getMainLooper().getThread(), thread);
        }
    }
}
