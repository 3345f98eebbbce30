// Stand-in for the maker's face SDK (com.mimetro, native, not served): see README.
package com.mimetro;

import android.content.Context;

/** The SDK's global state: the configuration it was started with. */
public class KitCore {

    private static AndroidConfig config;

    public static synchronized void init(Context context, AndroidConfig androidConfig) {
        config = androidConfig;
    }

    /** Drops the state; releasing an SDK that is not started does nothing. */
    public static synchronized void release() {
        config = null;
    }

    public static synchronized boolean getInit() {
        return config != null;
    }

    /**
     * For the jni package: {input width, input height, output width, output height} of the running
     * configuration (output falls back to input when unset). Throws when the SDK is not started or
     * the function was not opened.
     */
    public static synchronized int[] frameSizes(AndroidConfig.Func func) {
        if (config == null) {
            throw new RuntimeException("SDK not init");
        }
        if (!config.funcs.contains(func)) {
            throw new RuntimeException("Function not opened: " + func);
        }
        int outW = config.outputWidth > 0 ? config.outputWidth : config.inputWidth;
        int outH = config.outputHeight > 0 ? config.outputHeight : config.inputHeight;
        return new int[] {config.inputWidth, config.inputHeight, outW, outH};
    }
}
