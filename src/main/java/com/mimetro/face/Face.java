/*
 * Runs face detection through the native FaceSchedule layer and unpacks its flat float arrays into
 * per-face objects. detect() turns an image buffer into a FaceDetect holding boxes of four floats
 * each, and the newest such object becomes the shared static Last. The extraction methods pass
 * nothing of their own to the native getters. Each of them first checks that KitCore is
 * initialised and that this object is still Last, so only the latest detection can be read.
 * Detection, validity checks and extraction all lock Face.class, so a new detection cannot replace
 * Last while results are being unpacked.
 */
package com.mimetro.face;

import com.mimetro.KitCore;
import com.mimetro.jni.FaceSchedule;
import com.mimetro.model.MimetroPoint;

import java.util.ArrayList;
import java.util.List;

public class Face {
    /**
     * Being static synchronized, this holds the same Face.class lock that isValid and the
     * extraction methods take.
     */
    public static synchronized FaceDetect detect(byte[] bmpbuf){

       return new FaceDetect(FaceSchedule.detect(bmpbuf));
    }

    public static class FaceDetect{

        private int faceCount=0;
        private List<FaceDetectInfo> detectInfos;
        /**
         * Each face takes four floats, left, top, right and bottom, truncated to int: {10.7, 20,
         * 110, 220} gives one face at left 10 with width 100 and height 200.
         */
        private FaceDetect(float[] detectInfoArr){

            // This branch returns before Last is set, so the previous detection stays valid and
            // this object's extraction methods throw instead of returning null.
            if (detectInfoArr==null){
                faceCount=0;
                detectInfos=null;
                return;
            }else{
                faceCount=detectInfoArr.length/4;
                detectInfos=new ArrayList<>(faceCount);
                for (int i=0;i<detectInfoArr.length;i+=4){
                    FaceDetectInfo info=new FaceDetectInfo();
                    info.left=(int)detectInfoArr[i];
                    info.top=(int)detectInfoArr[i+1];
                    info.right=(int)detectInfoArr[i+2];
                    info.bottom=(int)detectInfoArr[i+3];
                    info.width=info.right-info.left;
                    info.height=info.bottom-info.top;
                    detectInfos.add(info);
                }
            }

            Last=this;
        }

        /**
         * Shared across all instances and guarded by the Face.class lock; it holds the newest
         * FaceDetect built from a non-null result.
         */
        private  static  FaceDetect Last;


        public boolean isValid(){
            // Reading Last under the class lock makes a write from a detect call on another thread
            // visible here.
            synchronized (Face.class) {
                return this==Last;
            }
        }
        /**
         * These getters lock the instance, not Face.class; both fields are set only in the
         * constructor.
         */
        public synchronized List<FaceDetectInfo> getDetectInfos(){
            return this.detectInfos;
        }

        public synchronized   int   getFaceCount(){
            return this.faceCount;
        }

        public List<FaceLandmarkInfo> landmark2d(){
            synchronized (Face.class) {
                if(!KitCore.getInit()){
                    throw new RuntimeException("SDK not init");
                }
                if (!isValid()){
                    throw new RuntimeException("Current obj is invaild");
                }
                // Returning null for zero faces also keeps the per-face division below from
                // dividing by zero.
                if (faceCount==0){
                    return null;
                }

                List<FaceLandmarkInfo> list=new ArrayList<>(faceCount);

                float []  lanmarkps=FaceSchedule.getLandmarks();

                // The native array is split into equal blocks, one per face, each holding x,y
                // pairs followed by seven scalars.
                int lengthLandMark=lanmarkps.length/faceCount;

                // A block of 219 floats gives (219 - 7) / 2 = 106 points, with the seven scalars
                // at block positions 212 to 218.
                int simplePs=(lengthLandMark-7)/2;

                for (int i=0;i<faceCount;i++){
                    FaceLandmarkInfo info=new FaceLandmarkInfo();

                    int offset=i*lengthLandMark;
                    int borderOffset=simplePs*2+offset;//2d特征点和三维特征点分割线偏移。
                    // The "+k-1" form reads the k-th scalar after the points, counted from 1, so
                    // pitch sits at borderOffset itself and mouseOpenBig six places later.
                    info.pitch=lanmarkps[borderOffset+1-1];
                    info.yaw=lanmarkps[borderOffset+2-1];
                    info.roll=lanmarkps[borderOffset+3-1];
                    info.leftEyeClose=lanmarkps[borderOffset+4-1];
                    info.rightEyeClose=lanmarkps[borderOffset+5-1];
                    info.mouseClose=lanmarkps[borderOffset+6-1];
                    info.mouseOpenBig=lanmarkps[borderOffset+7-1];

                    info.landmarks=new ArrayList<>();
                    for (int simplePindex=0;simplePindex<simplePs;simplePindex++){
                        int px=2*simplePindex;
                        int py=2*simplePindex+1;
                        MimetroPoint kitPoint=new MimetroPoint(lanmarkps[offset+px],lanmarkps[offset+py]);
                        info.landmarks.add(kitPoint);
                    }

                    list.add(info);
                }
                return list;
            }
        }

        public List<FaceLandmark3dInfo> landmark3d(){
            synchronized (Face.class) {
                if(!KitCore.getInit()){
                    throw new RuntimeException("SDK not init");
                }
                if (!isValid()){
                    throw new RuntimeException("Current obj is invaild");
                }
                if (faceCount==0){
                    return null;
                }

                List<FaceLandmark3dInfo> list=new ArrayList<>(faceCount);

                float []  lanmarkps=FaceSchedule.getLandmark3d();

                int lengthLandMark3d=lanmarkps.length/faceCount;

                // Here each block holds only x,y pairs, so a 136-float block gives 68 points, and
                // an odd trailing float in a block is skipped.
                int simplePs=lengthLandMark3d/2;

                for (int i=0;i<faceCount;i++){
                    FaceLandmark3dInfo info=new FaceLandmark3dInfo();

                    int offset=i*lengthLandMark3d;
                    info.landmarks=new ArrayList<>();
                    for (int simplePindex=0;simplePindex<simplePs;simplePindex++){
                        int px=2*simplePindex;
                        int py=2*simplePindex+1;
                        MimetroPoint kitPoint=new MimetroPoint(lanmarkps[offset+px],lanmarkps[offset+py]);
                        info.landmarks.add(kitPoint);
                    }
                    list.add(info);
                }
                return list;
            }
        }

        public List<FaceAttributionInfo> attribution(){
            synchronized (Face.class) {
                if(!KitCore.getInit()){
                    throw new RuntimeException("SDK not init");
                }
                if (!isValid()){
                    throw new RuntimeException("Current obj is invaild");
                }
                if (faceCount==0){
                    return null;
                }

                List<FaceAttributionInfo> list=new ArrayList<>(faceCount);

                float []  attr=FaceSchedule.attritube();

                // The face count comes from the native array length, six floats per face, not from
                // faceCount.
                int simplePs=attr.length/6;
                for (int i=0;i<simplePs;i++){
                    FaceAttributionInfo info=new FaceAttributionInfo();

                    int addr=i*6;

                    info.age=(int)attr[addr+1-1];
                    // isMan is true when the second value truncates to 0, and glasses when the
                    // fourth is above 0: {25.6, 0, 1, 0, 70, 65} gives age 25, a man, smile 1 and
                    // no glasses.
                    info.isMan=(int)attr[addr+2-1]==0;
                    info.smile=(int)attr[addr+3-1];
                    info.glasses=(int)attr[addr+4-1]>0;
                    info.beatyOfManLook=(int)attr[addr+5-1];
                    info.beautyOfWomanLook=(int)attr[addr+6-1];

                    list.add(info);

                }
                return list;
            }
        }

        public List<FaceIrisInfo> iris3d(){
            synchronized (Face.class) {
                if (!KitCore.getInit()) {
                    throw new RuntimeException("SDK not init");
                }
                if (!isValid()) {
                    throw new RuntimeException("Current obj is invaild");
                }
                if (faceCount == 0) {
                    return null;
                }

                List<FaceIrisInfo> infos = new ArrayList<>(faceCount);
                float[] irisRets = FaceSchedule.getEyeLandmark3d();

                int totalLen = irisRets.length;

                // 152 values per eye: 71 landmark points followed by 5 iris points
                int simpleCount = totalLen / (152 * 2);
                // As in attribution, the face count comes from the array length, 304 floats per
                // face, not from faceCount.
                for (int i = 0; i < simpleCount; i++) {
                    FaceIrisInfo faceiris = new FaceIrisInfo();
                    int offset = i * (152 * 2);

                    for (int eyeLandMarkIndex = 0; eyeLandMarkIndex < 71; eyeLandMarkIndex++) {
                        int leftx = eyeLandMarkIndex * 2;
                        int lefty = eyeLandMarkIndex * 2 + 1;
                        // The right eye's block starts 152 floats after the left's, so landmark k
                        // of the right eye reads positions 152 + 2k and 153 + 2k.
                        int rightx = eyeLandMarkIndex * 2 + 152;
                        int righty = eyeLandMarkIndex * 2 + 1 + 152;

                        MimetroPoint leftPoint = new MimetroPoint(irisRets[offset + leftx], irisRets[offset + lefty]);
                        MimetroPoint rightPoint = new MimetroPoint(irisRets[offset + rightx], irisRets[offset + righty]);

                        faceiris.leftEye.eyeLandmark.add(leftPoint);
                        faceiris.rightEye.eyeLandmark.add(rightPoint);

                    }

                    for (int irisLandMarkIndex = 0; irisLandMarkIndex < 5; irisLandMarkIndex++) {
                        // The left iris follows the left eye's 71 landmark points, so it starts at
                        // position 142 of the face block.
                        int leftx = irisLandMarkIndex * 2 + 71 * 2;
                        int lefty = irisLandMarkIndex * 2 + 1 + 71 * 2;
                        // 5*2 + 71*2*2 is 294, which is 152 + 142, so the right iris sits in the
                        // right eye's block at the same place as the left iris in the left block.
                        int rightx = irisLandMarkIndex * 2 + 5 * 2 + 71 * 2 * 2;
                        int righty = irisLandMarkIndex * 2 + 1 + 5 * 2 + 71 * 2 * 2;

                        MimetroPoint leftPoint = new MimetroPoint(irisRets[offset + leftx], irisRets[offset + lefty]);
                        MimetroPoint rightPoint = new MimetroPoint(irisRets[offset + rightx], irisRets[offset + righty]);

                        faceiris.leftEye.eyeIris.add(leftPoint);
                        faceiris.rightEye.eyeIris.add(rightPoint);
                    }

                    infos.add(faceiris);

                }
                return infos;
            }
        }
    }


}
