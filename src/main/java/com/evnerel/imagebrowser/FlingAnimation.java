/*
 * Slows a fling velocity by a constant factor on each update, reports each step's displacement to
 * a listener, and tells the caller to stop once both axes have slowed to the threshold.
 */
package com.evnerel.imagebrowser;

public class FlingAnimation implements Animation
{
    private float velocityX, velocityY;
    private float factor = 0.95f;
    private float threshold = 10f;
    private FlingAnimationListener listener;
    
    public boolean update(ImageBrowser imageBrowser, long stepTime)
    {
        // stepTime is in milliseconds, so the velocity is in units per second; for example,
        // velocityX 2000 with stepTime 16 gives stepX = 2000 * 0.016 = 32.
        float stepX = velocityX * (stepTime / 1000f);
        float stepY = velocityY * (stepTime / 1000f);

        // Decay comes after the step is computed, so the first step uses the full velocity that
        // was set; with factor 0.95, the velocity 2000 becomes 1900.
        velocityX *= factor;
        velocityY *= factor;
        
        // Ends once both axes are at or below the threshold.
        boolean running = (Math.abs(velocityX) > threshold) || (Math.abs(velocityY) > threshold);
        
        // Without a listener the velocity still decays, and the return value still ends the
        // animation.
        if(listener != null)
        {
            listener.onMove(stepX, stepY);
            // onComplete follows the final onMove in the same update call.
            if(!running) listener.onComplete();
        }
        
        return running;
    }
    
    public void setVelocityX(float velocityX)
    {
        this.velocityX = velocityX;
    }
    
    public void setVelocityY(float velocityY)
    {
        this.velocityY = velocityY;
    }
    
    public void setFactor(float factor)
    {
        this.factor = factor;
    }
    
    public void setListener(FlingAnimationListener listener)
    {
        this.listener = listener;
    }
}
