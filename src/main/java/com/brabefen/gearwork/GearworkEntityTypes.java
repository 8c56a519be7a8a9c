/*
 * Holds an empty register() that GearworkMod calls during construction.
 */
package com.brabefen.gearwork;

public class GearworkEntityTypes {

    public static void register() {

    }
}
