package com.beldanix.amsip;

/** Plays the far side of a BFCP session in the tests. */
public class FarSide {
    public static void takesTheFloor(AmsipTask task) {
        task.bfcpToken = 0;
    }
}
