/*
 * Holds the fields registered under one context in a list, in insertion order.
 */
package com.landalio.mobilesdk;

import java.util.ArrayList;

/**
 * The fields registered for one context, in registration order.
 */
class ContextDelegates {

    final ArrayList<BehavioEditTextDelegate> delegates = new ArrayList<BehavioEditTextDelegate>();
}
