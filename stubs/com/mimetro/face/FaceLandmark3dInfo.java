// Stand-in for the maker's face SDK (com.mimetro, native, not served): see README.
package com.mimetro.face;

import com.mimetro.model.MimetroPoint;

import java.util.List;

/** The face's points projected from its pose-corrected (frontal) model. */
public class FaceLandmark3dInfo {
    public List<MimetroPoint> landmarks;
}
