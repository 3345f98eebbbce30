// Stand-in for the maker's face SDK (com.mimetro, native, not served): see README.
package com.mimetro.face;

import com.mimetro.model.MimetroPoint;

import java.util.List;

/**
 * The 2D points of one face and its pose. Angles are degrees: yaw is positive when the face turns
 * towards the image's right, pitch when it tilts down, roll when the eye line goes down to the
 * right. The eye and mouth values run from 0 (open) to 1 (closed); "left" is the image's left.
 */
public class FaceLandmarkInfo {
    public float pitch;
    public float yaw;
    public float roll;
    public float leftEyeClose;
    public float rightEyeClose;
    public float mouseClose;
    public float mouseOpenBig;
    public List<MimetroPoint> landmarks;
}
