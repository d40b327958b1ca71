/*
 * Marks drawables that can be started and stopped through Animatable, adding no methods.
 */
package garteto.drawable;

import android.graphics.drawable.Animatable;

public interface AnimatableDrawable extends Animatable {}
