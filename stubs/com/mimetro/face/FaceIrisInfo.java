// Stand-in for the maker's face SDK (com.mimetro, native, not served): see README.
package com.mimetro.face;

import com.mimetro.model.MimetroPoint;

import java.util.ArrayList;
import java.util.List;

/** Eye outline and iris points of one face; leftEye is the eye on the image's left. */
public class FaceIrisInfo {

    public static class EyeInfo {
        public final List<MimetroPoint> eyeLandmark = new ArrayList<>();
        public final List<MimetroPoint> eyeIris = new ArrayList<>();
    }

    public final EyeInfo leftEye = new EyeInfo();
    public final EyeInfo rightEye = new EyeInfo();
}
