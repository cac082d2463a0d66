/*
 * Stores every value added and, on export, runs a direct discrete Fourier transform over them. It
 * reports the strongest non-zero frequency bin, its magnitude, and the mean magnitude over bins 1
 * to n/2.
 */
package com.landalio.mobilesdk.utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps a series of values and describes its spectrum, from the discrete Fourier transform.
 */
public class RunningStatsFft {

    private final List<Double> values = new ArrayList<Double>();

    public void add(double value) {
        values.add(value);
    }

    /**
     * Magnitudes are |X(k)| / n for the non-zero frequency bins k = 1 .. n/2.
     *
     * @param decimals the decimals the numbers are rounded to
     * @return {"n": count, "bin": strongest non-zero bin, "mag": its magnitude, "mean": mean magnitude}
     */
    public JSONObject toJSON(int decimals) throws JSONException {
        int n = values.size();
        int strongestBin = 0;
        double strongest = 0;
        double sum = 0;
        // The zero bin, which is the mean of the values, is skipped, and for real input the bins
        // above n/2 mirror those below. With fewer than two values there are no bins, so bin, mag
        // and mean are all 0.
        int bins = n / 2;
        for (int k = 1; k <= bins; k++) {
            double re = 0;
            double im = 0;
            // Each bin costs n steps, so export time grows as n squared.
            for (int t = 0; t < n; t++) {
                double angle = 2 * Math.PI * k * t / n;
                re += values.get(t) * Math.cos(angle);
                im -= values.get(t) * Math.sin(angle);
            }
            double magnitude = Math.sqrt(re * re + im * im) / n;
            sum += magnitude;
            // The strict comparison keeps the lowest bin when magnitudes tie.
            if (magnitude > strongest) {
                strongest = magnitude;
                strongestBin = k;
            }
        }

        JSONObject json = new JSONObject();
        json.put("n", n);
        json.put("bin", strongestBin);
        json.put("mag", RunningStats.round(strongest, decimals));
        json.put("mean", RunningStats.round(bins > 0 ? sum / bins : 0, decimals));
        return json;
    }
}
