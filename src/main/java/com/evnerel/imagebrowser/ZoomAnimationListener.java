/*
 * Receives onZoom calls with a value p and a point, then onComplete.
 */
package com.evnerel.imagebrowser;

public interface ZoomAnimationListener
{
    public void onZoom(float p, float x, float y);

    public void onComplete();
}
