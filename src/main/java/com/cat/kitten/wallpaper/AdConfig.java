/*
 * Holds ad and prompt settings in public fields, filled from string resources, from preferences,
 * or from a Firebase snapshot matched by field name.
 */
package com.cat.kitten.wallpaper;

public class AdConfig {
    public String adType;
    public String adKey;
    public long percentDevice;
    public long maxInADAllowed;
    public long inADInterval;
    public long maxInADAllowed2;
    public long applyForceAfter;
    public String rateOrAd;
    public String otherAppControl;
    public String publisherName;

}
