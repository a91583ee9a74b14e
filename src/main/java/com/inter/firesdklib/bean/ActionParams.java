package com.inter.firesdklib.bean;

import android.app.Activity;

/**
 * What an action of ActivityActionController acts on.
 */
public class ActionParams {

    /**
     * Nothing here sets these fields; both start null.
     */
    public Activity mActivity;

    /**
     * Untyped; each action casts it to what it expects.
     */
    public Object mData;
}
