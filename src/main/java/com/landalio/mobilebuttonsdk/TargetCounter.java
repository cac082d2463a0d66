/*
 * Pairs a fixed target name with a mutable count of the keys typed in it.
 */
package com.landalio.mobilebuttonsdk;

/**
 * A registered target's name and its count of typed keys.
 */
class TargetCounter {

    final String name;
    int count;

    TargetCounter(String name, int count) {
        this.name = name;
        this.count = count;
    }
}
