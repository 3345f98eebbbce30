// Stand-in for the maker's face SDK (com.mimetro, native, not served): see README.
package com.mimetro.face;

/** One face box, in output-image pixels. */
public class FaceDetectInfo {
    public int left;
    public int top;
    public int right;
    public int bottom;
    public int width;
    public int height;

    @Override
    public String toString() {
        return "FaceDetectInfo(" + left + ", " + top + ", " + right + ", " + bottom + ")";
    }
}
