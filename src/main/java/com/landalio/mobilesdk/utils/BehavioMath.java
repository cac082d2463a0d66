/*
 * Computes the population covariance matrix of two value series, and the closed-form eigenvalues
 * of a symmetric 2x2 matrix such as that covariance.
 */
package com.landalio.mobilesdk.utils;

import java.util.List;

/**
 * Small linear algebra helpers.
 */
public class BehavioMath {

    /**
     * The 2x2 covariance matrix of x and y, [[var x, cov xy], [cov xy, var y]], over the number of
     * values.
     *
     * @param x the x values
     * @param y the y values, as many as x
     * @return the covariance matrix
     */
    public static double[][] covariance(List<Double> x, List<Double> y) {
        int n = x.size();
        double meanX = 0;
        double meanY = 0;
        for (int i = 0; i < n; i++) {
            // Dividing each term by n as it is summed gives the mean in one pass. With no values,
            // the loops never run and every matrix entry stays 0.
            meanX += x.get(i) / n;
            meanY += y.get(i) / n;
        }

        double[][] cov = new double[2][2];
        for (int i = 0; i < n; i++) {
            double dx = x.get(i) - meanX;
            double dy = y.get(i) - meanY;
            cov[0][0] += dx * dx / n;
            cov[0][1] += dx * dy / n;
            cov[1][1] += dy * dy / n;
        }
        cov[1][0] = cov[0][1];
        return cov;
    }

    /**
     * The two eigenvalues of a symmetric 2x2 matrix, larger first.
     *
     * @param m the matrix
     * @return {larger, smaller}
     */
    public static double[] eigenValues2X2(double[][] m) {
        double halfTrace = (m[0][0] + m[1][1]) / 2;
        double halfDifference = (m[0][0] - m[1][1]) / 2;
        // For [[2,1],[1,2]]: half trace 2, half difference 0 and root 1, so the result is {3, 1}.
        double root = Math.sqrt(halfDifference * halfDifference + m[0][1] * m[1][0]);
        return new double[]{halfTrace + root, halfTrace - root};
    }
}
