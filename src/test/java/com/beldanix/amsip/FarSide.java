package com.beldanix.amsip;

/** Plays the far side of a BFCP session in the tests. */
public class FarSide {
    public static void takesTheFloor(AmsipTask task) {
        task.bfcpToken = 0;
    }

    /** The far side drops off the network: the call's dialog ends here without a BYE. */
    public static void dropsOffTheNetwork(AmsipTask task) {
        task.sessions.get(task.lastSession).dialog.delete();
    }
}
