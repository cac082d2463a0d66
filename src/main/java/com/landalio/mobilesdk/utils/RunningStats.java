/*
 * Updates the count, the extremes, a running mean, a sum of squared deviations and a fixed-range
 * histogram with each finite value, and exports them rounded as JSON. The standard deviation is
 * the population one, the sum of squares divided by the count. Until a value arrives, mean, min,
 * max and std are all 0.
 */
package com.landalio.mobilesdk.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Count, mean, standard deviation, minimum, maximum and a histogram of a series of values.
 */
public class RunningStats {

    private final int[] histogram;
    private final double histogramMin;
    private final double histogramMax;

    private long count = 0;
    private double mean = 0;
    private double sumOfSquares = 0;
    private double min = 0;
    private double max = 0;

    /**
     * @param bins the number of equal histogram bins from min to max
     * @param min  the lower end of the histogram
     * @param max  the upper end of the histogram
     */
    public RunningStats(int bins, double min, double max) {
        this.histogram = new int[bins];
        this.histogramMin = min;
        this.histogramMax = max;
    }

    /**
     * Adds a value; NaN and infinite values are left out. Values outside the histogram's range fall
     * in its end bins.
     */
    public void add(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return;
        }

        // The first value sets both extremes, so the starting 0 never wins over values that are
        // all positive or all negative.
        if (count == 0 || value < min) {
            min = value;
        }
        if (count == 0 || value > max) {
            max = value;
        }

        // Welford's update of the mean and the sum of squared differences
        count++;
        double delta = value - mean;
        mean += delta / count;
        // For the values 2 then 4: after 2, the mean is 2 and the sum 0; after 4, delta is 2, the
        // mean 3 and the sum 2 * 1 = 2, so std is sqrt(2 / 2) = 1.
        sumOfSquares += delta * (value - mean);

        // With 4 bins over 0 to 10, the value 7.5 gives floor(3.0) = 3, the last bin; -1 gives -1
        // and 12 gives 4, which are clamped to bins 0 and 3.
        int bin = (int) Math.floor((value - histogramMin) / (histogramMax - histogramMin) * histogram.length);
        histogram[Math.max(0, Math.min(histogram.length - 1, bin))]++;
    }

    /**
     * @param decimals the decimals the numbers are rounded to
     * @return {"n", "mean", "std", "min", "max", "hist"}
     */
    public JSONObject toJSON(int decimals) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("n", count);
        json.put("mean", round(mean, decimals));
        json.put("std", round(count > 0 ? Math.sqrt(sumOfSquares / count) : 0, decimals));
        json.put("min", round(min, decimals));
        json.put("max", round(max, decimals));
        JSONArray hist = new JSONArray();
        for (int binCount : histogram) {
            hist.put(binCount);
        }
        json.put("hist", hist);
        return json;
    }

    /**
     * Rounds half up to the given decimals; NaN and infinity, which JSON refuses, give 0.
     */
    static double round(double value, int decimals) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return 0;
        }
        // BigDecimal.valueOf goes through the double's shortest decimal text, so 2.675 rounds to
        // 2.68 at two decimals.
        return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
    }
}
