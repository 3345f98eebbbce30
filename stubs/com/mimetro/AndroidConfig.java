// Stand-in for the maker's face SDK (com.mimetro, native, not served): see README.
package com.mimetro;

import java.util.EnumSet;
import java.util.Set;

/** What KitCore.init is set up with: the functions opened and the frame sizes. */
public class AndroidConfig {

    public enum Func { Detect, Landmark }

    public enum ImageFormat { RGBA }

    final Set<Func> funcs = EnumSet.noneOf(Func.class);
    int inputWidth;
    int inputHeight;
    int outputWidth;
    int outputHeight;

    private AndroidConfig() {
    }

    public static AndroidConfig create() {
        return new AndroidConfig();
    }

    /** The only mode this stand-in has: every frame is searched whole. */
    public AndroidConfig setNormalMode() {
        return this;
    }

    public AndroidConfig openFunc(Func func) {
        funcs.add(func);
        return this;
    }

    public AndroidConfig setInputImageFormat(ImageFormat format) {
        return this;
    }

    public AndroidConfig setInputImageSize(int width, int height) {
        inputWidth = width;
        inputHeight = height;
        return this;
    }

    /** Boxes and points are given in this size (scaled from the input size). */
    public AndroidConfig setOutputImageSize(int width, int height) {
        outputWidth = width;
        outputHeight = height;
        return this;
    }
}
