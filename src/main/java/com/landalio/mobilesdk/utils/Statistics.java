/*
 * Tracks the count, mean, population variance and extremes, along with how many values equal each
 * extreme, for at most a caller-given number of values. Callers read the public fields directly
 * after each add.
 */
package com.landalio.mobilesdk.utils;

/**
 * Running count, average, variance, maximum and minimum of a series of values.
 */
public class Statistics {

    public long amount = 0;
    public double average = 0;
    public double variance = 0;
    public double max = 0;
    /** How many values equal the current max. */
    public long maxamount = 0;
    public double min = 0;
    /** How many values equal the current min. */
    public long minamount = 0;

    private double sumOfSquares = 0;

    /**
     * Takes a value while fewer than {@code limit} values have been taken; later values are ignored.
     *
     * @param value the value
     * @param limit the most values taken
     */
    public void add(double value, int limit) {
        // The limit is checked on every call, so a caller passing a different limit moves the
        // cutoff; once amount reaches the limit, nothing more is counted.
        if (amount >= limit) {
            return;
        }

        // A new extreme resets its counter to 1 and an equal value increments it: for 3, 5, 5, 1,
        // max is 5 with maxamount 2, and min is 1 with minamount 1.
        if (amount == 0 || value > max) {
            max = value;
            maxamount = 1;
        } else if (value == max) {
            maxamount++;
        }

        if (amount == 0 || value < min) {
            min = value;
            minamount = 1;
        } else if (value == min) {
            minamount++;
        }

        // Welford's update of the mean and the sum of squared differences
        amount++;
        double delta = value - average;
        average += delta / amount;
        sumOfSquares += delta * (value - average);
        variance = sumOfSquares / amount;
    }
}
