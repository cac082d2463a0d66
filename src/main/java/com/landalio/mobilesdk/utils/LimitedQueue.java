/*
 * Only add trims the queue: after each add, elements are removed from the head until the size is
 * within the limit.
 */
package com.landalio.mobilesdk.utils;

import java.util.LinkedList;

/**
 * A queue that holds at most its limit of elements: adding past the limit drops the oldest.
 */
public class LimitedQueue<E> extends LinkedList<E> {

    private final int limit;

    public LimitedQueue(int limit) {
        this.limit = limit;
    }

    @Override
    public boolean add(E element) {
        super.add(element);
        // For a limit of 3 with a, b and c held, adding d drops a.
        while (size() > limit) {
            super.remove();
        }
        return true;
    }
}
