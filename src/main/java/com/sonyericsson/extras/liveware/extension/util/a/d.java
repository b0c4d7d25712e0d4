/*
 * Holds four values fixed at construction (a sensor id, type, features and change type) and
 * exposes no methods to read them.
 */
package com.sonyericsson.extras.liveware.extension.util.a;

public class d {
    private final int a;
    private final long b;
    private final int c;
    private final int d;

    public d(final int sensorId, final long sensorType, int sensorFeatures, int changeType) {
        a = sensorId;
        b = sensorType;
        c = sensorFeatures;
        d = changeType;
    }
}
