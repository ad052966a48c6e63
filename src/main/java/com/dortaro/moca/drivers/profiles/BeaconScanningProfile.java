/*
 * Base type for beacon scanning timings. Subclasses pass four millisecond values to the
 * constructor, which stores them for the getters. Each subclass also supplies a name through
 * getName, which toString returns as well.
 */
package com.dortaro.moca.drivers.profiles;

/**
 * Note that the values below are Milliseconds.
 */
public abstract class BeaconScanningProfile {

    private long mForegroundTimeBetweenScans;
    private long mForegroundScanDuration;
    private long mBackgroundTimeBetweenScans;
    private long mBackgroundScanDuration;

    /**
     * Argument order is foreground time between scans, foreground scan duration, background time
     * between scans, then background scan duration; no range checks are made.
     */
    protected BeaconScanningProfile(long foregroundTBS, long foregroundSD, long backgroundTBS, long backgroundSD) {
        mForegroundTimeBetweenScans = foregroundTBS;
        mForegroundScanDuration = foregroundSD;
        mBackgroundTimeBetweenScans = backgroundTBS;
        mBackgroundScanDuration = backgroundSD;
    }

    public long getForegroundTimeBetweenScans() {
        return mForegroundTimeBetweenScans;
    }

    public long getForegroundScanDuration() {
        return mForegroundScanDuration;
    }

    public long getBackgroundTimeBetweenScans() {
        return mBackgroundTimeBetweenScans;
    }

    public long getBackgroundScanDuration() {
        return mBackgroundScanDuration;
    }

    public abstract String getName();

    @Override
    public String toString() {
        return getName();
    }
}
