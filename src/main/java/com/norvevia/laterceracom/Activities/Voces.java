package com.norvevia.laterceracom.Activities;

import com.norvevia.laterceracom.Utils;

/**
 * The opinion section as "voces" rows; NewsInitAdapter asks the speech service for each row's
 * audio address.
 */
public class Voces extends TVView {
    public Voces() {
        feedURL = Utils.mURLOPINION;
        rowType = "voces";
    }
}
