// Stand-in for the maker's face SDK (com.mimetro, native, not served): see README.
package com.mimetro.model;

/** A point in output-image pixels. */
public class MimetroPoint {
    public float X;
    public float Y;

    public MimetroPoint(float x, float y) {
        X = x;
        Y = y;
    }

    @Override
    public String toString() {
        return "(" + X + ", " + Y + ")";
    }
}
