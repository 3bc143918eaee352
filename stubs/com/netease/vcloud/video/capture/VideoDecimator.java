/*
 * Stand-in for the frame decimator of NetEase's vcloud capture library, which is not available
 * here. It is logic, not a device, so it does the real work: it measures the incoming frame rate
 * over the last second and drops frames so that the rate passed on comes down to the target.
 */
package com.netease.vcloud.video.capture;

import java.util.ArrayDeque;

public class VideoDecimator {
    private static final long WINDOW_NANOS = 1_000_000_000L;

    public int targetFrameRate;
    public double credit;
    public final ArrayDeque<Long> incomingTimes = new ArrayDeque<>();
    public final ArrayDeque<Long> passedTimes = new ArrayDeque<>();

    public synchronized void setTargetFrameRate(int frameRate) {
        targetFrameRate = frameRate;
        credit = 0;
    }

    public synchronized void updateIncomingFrame() {
        long now = System.nanoTime();
        incomingTimes.addLast(now);
        trim(incomingTimes, now);
    }

    /**
     * Asked once per incoming frame, after updateIncomingFrame. A frame passes while the incoming
     * rate is at or under the target; above it, each frame earns target / incoming of a pass.
     */
    public synchronized boolean dropFrame() {
        float incoming = rate(incomingTimes);
        boolean drop = false;
        if (targetFrameRate > 0 && incoming > targetFrameRate) {
            credit += targetFrameRate / incoming;
            if (credit >= 1.0) {
                credit -= 1.0;
            } else {
                drop = true;
            }
        }
        if (!drop) {
            long now = System.nanoTime();
            passedTimes.addLast(now);
            trim(passedTimes, now);
        }
        return drop;
    }

    public synchronized float getInputFrameRate() {
        return rate(incomingTimes);
    }

    public synchronized float getDecimatedFrameRate() {
        return rate(passedTimes);
    }

    private static void trim(ArrayDeque<Long> times, long now) {
        while (!times.isEmpty() && now - times.peekFirst() > WINDOW_NANOS) {
            times.removeFirst();
        }
    }

    private static float rate(ArrayDeque<Long> times) {
        if (times.size() < 2) {
            return 0;
        }
        return (times.size() - 1) * 1e9f / (times.peekLast() - times.peekFirst());
    }
}
