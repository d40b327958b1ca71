/*
 * Stand-in for Fresco's GenericDraweeHierarchy: only named as a constructor argument by the app
 * (see Fresco.java here for why Fresco is replaced).
 */
package com.facebook.drawee.generic;

public class GenericDraweeHierarchy {
}
