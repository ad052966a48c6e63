package com.dortaro.moca.push;

/**
 * Intent actions and extras of MOCA push, and the keys of a GCM message's data.
 */
public interface PushConstants {
    String ACTION_PUSH_RECEIVE = "com.moca.push.ACTION_PUSH_RECEIVE";
    String ACTION_PUSH_DISMISSED = "com.moca.push.ACTION_PUSH_DISMISSED";

    String GCM_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    String GCM_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

    String KEY_CANONICAL_ID = "cid";
    String KEY_EXPIRY = "expiry";
    String KEY_SEGMENT = "segment";
    String KEY_COMMAND = "cmd";
    String KEY_ACTION = "action";
    String KEY_ALERT = "alert";
    String KEY_TITLE = "title";
    String KEY_SUBJECT = "subject";
    String KEY_CATEGORY = "category";
}
