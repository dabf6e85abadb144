/*
 * Receives a per-step displacement, like FlingAnimationListener.onMove, but with no completion
 * callback.
 */
package com.evnerel.imagebrowser;

public interface MoveAnimationListener
{
    public void onMove(float stepX, float stepY);
}
