/*
 * Holds the MAPS_RECEIVE permission name as a constant string.
 */
package com.elderix.samotravel.anextour;

public final class Manifest {
   public static final class permission {
       public static final String MAPS_RECEIVE="com.elderix.samotravel.anextour.permission.MAPS_RECEIVE";
   }
}
