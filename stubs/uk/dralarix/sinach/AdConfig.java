/*
 * Stand-in for the ad service's configuration: the places an ad can take on a screen.
 */
package uk.dralarix.sinach;

public class AdConfig {

    public enum AdPosition {
        CONTENT,
        BOTTOM
    }
}
