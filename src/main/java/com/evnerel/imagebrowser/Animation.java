/*
 * Per-step animation contract; FlingAnimation returns true while it should keep running.
 */
package com.evnerel.imagebrowser;

public interface Animation
{
    public boolean update(ImageBrowser imageBrowser, long stepTime);
}
