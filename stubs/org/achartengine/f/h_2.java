/*
 * Stand-in for the chart library's point styles (PointStyle) used by the line charts. No library is served.
 */
package org.achartengine.f;

/**
 * Only CIRCLE exists in this stub; the library's PointStyle also has X, TRIANGLE, SQUARE, DIAMOND
 * and POINT.
 */
public enum h_2 {
    /** Round points. */
    CIRCLE
}
