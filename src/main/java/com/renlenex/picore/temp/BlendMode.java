/*
 * Lists twenty-nine blend and compositing modes as plain enum constants with no fields or
 * behavior; callers select one by identity.
 */
package com.renlenex.picore.temp;

public enum BlendMode {
   NORMAL,
   MULTIPLY,
   SCREEN,
   OVERLAY,
   DARKEN,
   LIGHTEN,
   COLORDODGE,
   COLORBURN,
   SOFTLIGHT,
   HARDLIGHT,
   DIFFERENCE,
   EXCLUSION,
   HUE,
   SATURATION,
   COLOR,
   LUMINOSITY,
   CLEAR,
   COPY,
   SOURCEIN,
   SOURCEOUT,
   SOURCEATOP,
   DESTINATIONOVER,
   DESTINATIONIN,
   DESTINATIONOUT,
   DESTINATIONATOP,
   XOR,
   PLUSDARKER,
   PLUSLIGHTER,
   ALPHA
}
