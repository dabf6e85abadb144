/*
 * Callbacks that receive a scale factor, a position and a touch point as floats.
 */
package com.evnerel.imagebrowser;

public interface ImageBrowserListener
{
    public void onScale(float scale);

    public void onPosition(float x, float y);
    
    public void onTouch(float x, float y);
}
