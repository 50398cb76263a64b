/*
 * Pairs two route points by reference; the points are not copied, and the no-argument constructor
 * leaves both null until setA and setB are called.
 */
package com.syrivan.skitudelibrary.Navigator;

import com.syrivan.skitudelibrary.POIs.PointSegment;

/** A segment between two plain points of a navigator route. */
public class NavigatorSegment {

    public PointSegment a, b;

    public NavigatorSegment() {
    }

    public NavigatorSegment(PointSegment a, PointSegment b) {
        this.a = a;
        this.b = b;
    }

    public PointSegment getA() { return a; }

    public void setA(PointSegment a) { this.a = a; }

    public PointSegment getB() { return b; }

    public void setB(PointSegment b) { this.b = b; }
}
