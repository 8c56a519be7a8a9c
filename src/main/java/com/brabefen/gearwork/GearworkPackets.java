/*
 * Provides a register() hook with an empty body, which GearworkMod calls once.
 */
package com.brabefen.gearwork;

public class GearworkPackets {
    
    public static void register() {

    }
}
