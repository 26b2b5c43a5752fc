package com.sydalix.sdk.calibration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.opengl.EGL14;

import com.sydalix.sdk.stubs.ShadowAutoCalibThread;
import com.sydalix.sdk.util.LifeTimeMonitor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AutoCalibThreadTest {
    private final AutoCalibThread thread = new AutoCalibThread(EGL14.EGL_NO_CONTEXT, 64, 32, 10, 4);

    @Before
    public void setUp() {
        ShadowAutoCalibThread.reset();
    }

    @After
    public void tearDown() {
        LifeTimeMonitor.getInstance().unRegistListeners();
    }

    private static void awaitFocalIncs(int count) throws InterruptedException {
        for (int i = 0; i < 500 && ShadowAutoCalibThread.focalIncs < count; i++) {
            Thread.sleep(10);
        }
        assertEquals(count, ShadowAutoCalibThread.focalIncs);
    }

    @Test
    public void stepsTheFocalOnItsThreadOnceStarted() throws Exception {
        thread.fovInc();
        thread.fovDec();
        thread.startAutoCalib();
        thread.initAutoCalib();
        thread.fovDec();
        thread.fovInc();
        awaitFocalIncs(1);
        assertEquals(1, ShadowAutoCalibThread.focalDecs);
        assertArrayEquals(new int[] {64, 32, 32, 16}, Arrays.copyOf(ShadowAutoCalibThread.init, 4));
    }

    @Test
    public void reportsStartAndQuitThroughLifeTimeMonitor() throws Exception {
        Semaphore starts = new Semaphore(0);
        Semaphore quits = new Semaphore(0);
        LifeTimeMonitor monitor = LifeTimeMonitor.getInstance();
        monitor.setAutoCalibThreadLiveListener(new LifeTimeMonitor.AutoCalibThreadLiveListener() {
            @Override
            public void onAutoCalibThreadQuit() {
                quits.release();
            }

            @Override
            public void onAutoCalibThreadStart() {
                starts.release();
            }
        });
        thread.startAutoCalib();
        assertTrue(starts.tryAcquire(5, TimeUnit.SECONDS));

        monitor.setStitchActivityLiving(true);
        monitor.setStitchActivityLiving(false);
        assertTrue(quits.tryAcquire(5, TimeUnit.SECONDS));

        thread.startAutoCalib();
        assertTrue(starts.tryAcquire(5, TimeUnit.SECONDS));
        thread.fovInc();
        awaitFocalIncs(1);
    }
}
