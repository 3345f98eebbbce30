// Stand-in for the maker's face SDK (com.mimetro, native, not served): see README.
package com.mimetro.face;

public class FaceAttributionInfo {
    public int age;
    public boolean isMan;
    public int smile;
    public boolean glasses;
    public int beatyOfManLook;
    public int beautyOfWomanLook;
}
