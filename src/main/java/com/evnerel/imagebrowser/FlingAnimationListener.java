/*
 * Receives each step's displacement from FlingAnimation, then onComplete once it stops.
 */
package com.evnerel.imagebrowser;

public interface FlingAnimationListener
{
    public void onMove(float stepX, float stepY);
    
    public void onComplete();
}
