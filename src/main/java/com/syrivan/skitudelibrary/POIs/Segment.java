/*
 * Holds two node references in public fields with accessors; both stay null until set.
 */
package com.syrivan.skitudelibrary.POIs;

/** Two consecutive nodes of a polyline. */
public class Segment {

    public ItemPisteNode a, b;

    public ItemPisteNode getA() { return a; }

    public void setA(ItemPisteNode a) { this.a = a; }

    public ItemPisteNode getB() { return b; }

    public void setB(ItemPisteNode b) { this.b = b; }
}
