// Stand-in for the maker's face SDK (com.mimetro, native, not served): see README.
package com.mimetro.jni;

import com.mimetro.AndroidConfig;
import com.mimetro.KitCore;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds faces in an RGBA frame of the configured input size, without a model: skin-coloured regions
 * (YCbCr rule) of a face's shape that hold two dark eye blobs. Each face then gets 134 points built
 * around its box and eyes, and its pose, eye and mouth state measured from the frame. Results of
 * the last detect serve the other calls, laid out as com.mimetro.face.Face reads them.
 *
 * Points: 0..35 outline (0 chin, 9 image-left, 18 top, 27 image-right; k and 36-k mirror each
 * other), 36..53 eyebrows, 54..68 nose, 69..88 mouth, 89..101 forehead, 102..116 right eye contour
 * (image right), 117 its centre, 118..132 left eye contour, 133 its centre. The first point of each
 * eye contour is its outer corner.
 */
public class FaceSchedule {

    static final int POINTS = 134;
    private static final int EXTRAS = 7;
    private static final int EYE_POINTS = 71;
    private static final int IRIS_POINTS = 5;

    /** One face of the last frame, in input pixels. */
    private static final class Found {
        float left, top, right, bottom;
        float ax, ay, bx, by;      // eye centres: a on the image's left, b on its right
        float eyeCloseA, eyeCloseB;
        float mouthOpen, mouthWidth; // in eye distances
        float mouthClose, mouthOpenBig;
        float pitch, yaw, roll;    // degrees
        boolean glasses;
        float smile;
    }

    private static List<Found> last = new ArrayList<>();
    private static float scaleX = 1f;
    private static float scaleY = 1f;

    /**
     * Searches the frame; returns left, top, right, bottom per face (output pixels), an empty
     * array when there is none.
     */
    public static synchronized float[] detect(byte[] rgba) {
        int[] sizes = KitCore.frameSizes(AndroidConfig.Func.Detect);
        int w = sizes[0];
        int h = sizes[1];
        if (rgba == null || rgba.length != w * h * 4) {
            throw new IllegalArgumentException("frame is not " + w + "x" + h + " RGBA");
        }
        scaleX = sizes[2] / (float) w;
        scaleY = sizes[3] / (float) h;
        last = find(rgba, w, h);
        float[] boxes = new float[last.size() * 4];
        for (int i = 0; i < last.size(); i++) {
            Found f = last.get(i);
            boxes[i * 4] = f.left * scaleX;
            boxes[i * 4 + 1] = f.top * scaleY;
            boxes[i * 4 + 2] = f.right * scaleX;
            boxes[i * 4 + 3] = f.bottom * scaleY;
        }
        return boxes;
    }

    /** Per face: 134 x,y pairs, then pitch, yaw, roll, left/right eye closed, mouth closed, open big. */
    public static synchronized float[] getLandmarks() {
        KitCore.frameSizes(AndroidConfig.Func.Landmark);
        float[] out = new float[last.size() * (POINTS * 2 + EXTRAS)];
        int o = 0;
        for (Found f : last) {
            float[] pts = points(f, true);
            for (int i = 0; i < POINTS; i++) {
                out[o++] = pts[i * 2] * scaleX;
                out[o++] = pts[i * 2 + 1] * scaleY;
            }
            out[o++] = f.pitch;
            out[o++] = f.yaw;
            out[o++] = f.roll;
            out[o++] = f.eyeCloseA;
            out[o++] = f.eyeCloseB;
            out[o++] = f.mouthClose;
            out[o++] = f.mouthOpenBig;
        }
        return out;
    }

    /** Per face: the 134 points of its frontal model (roll and yaw taken out), x,y pairs. */
    public static synchronized float[] getLandmark3d() {
        KitCore.frameSizes(AndroidConfig.Func.Landmark);
        float[] out = new float[last.size() * POINTS * 2];
        int o = 0;
        for (Found f : last) {
            float[] pts = points(f, false);
            for (int i = 0; i < POINTS; i++) {
                out[o++] = pts[i * 2] * scaleX;
                out[o++] = pts[i * 2 + 1] * scaleY;
            }
        }
        return out;
    }

    /**
     * Per face: age, gender, smile (0..100), glasses (1/0), two beauty scores. Age, gender and
     * beauty need a trained model this stand-in does not have: they are -1 (not estimated).
     */
    public static synchronized float[] attritube() {
        KitCore.frameSizes(AndroidConfig.Func.Detect);
        float[] out = new float[last.size() * 6];
        int o = 0;
        for (Found f : last) {
            out[o++] = -1;
            out[o++] = -1;
            out[o++] = f.smile;
            out[o++] = f.glasses ? 1 : 0;
            out[o++] = -1;
            out[o++] = -1;
        }
        return out;
    }

    /** Per face, left eye then right eye: 71 outline points and 5 iris points each, x,y pairs. */
    public static synchronized float[] getEyeLandmark3d() {
        KitCore.frameSizes(AndroidConfig.Func.Landmark);
        float[] out = new float[last.size() * (EYE_POINTS + IRIS_POINTS) * 4];
        int o = 0;
        for (Found f : last) {
            float d = dist(f.ax, f.ay, f.bx, f.by);
            float ang = (float) Math.toRadians(f.roll);
            o = eye(out, o, f.ax, f.ay, d, ang, f.eyeCloseA, true);
            o = eye(out, o, f.bx, f.by, d, ang, f.eyeCloseB, false);
        }
        return out;
    }

    private static int eye(float[] out, int o, float cx, float cy, float d, float ang, float close, boolean left) {
        float rw = 0.22f * d;
        float rh = rw * 0.5f * Math.max(0.1f, 1f - close);
        float cos = (float) Math.cos(ang);
        float sin = (float) Math.sin(ang);
        for (int i = 0; i < EYE_POINTS; i++) {
            double t = 2 * Math.PI * i / EYE_POINTS;
            float u = (float) Math.cos(t) * rw * (left ? -1 : 1);
            float v = (float) Math.sin(t) * rh;
            out[o++] = (cx + u * cos - v * sin) * scaleX;
            out[o++] = (cy + u * sin + v * cos) * scaleY;
        }
        float ir = 0.09f * d * Math.max(0.1f, 1f - close);
        float[][] iris = {{0, 0}, {ir, 0}, {0, ir}, {-ir, 0}, {0, -ir}};
        for (float[] p : iris) {
            out[o++] = (cx + p[0] * cos - p[1] * sin) * scaleX;
            out[o++] = (cy + p[0] * sin + p[1] * cos) * scaleY;
        }
        return o;
    }

    // ---- detection ----

    private static List<Found> find(byte[] rgba, int w, int h) {
        float[] luma = new float[w * h];
        boolean[] skin = new boolean[w * h];
        for (int i = 0; i < w * h; i++) {
            int r = rgba[i * 4] & 0xFF;
            int g = rgba[i * 4 + 1] & 0xFF;
            int b = rgba[i * 4 + 2] & 0xFF;
            float y = 0.299f * r + 0.587f * g + 0.114f * b;
            float cb = 128 - 0.168736f * r - 0.331264f * g + 0.5f * b;
            float cr = 128 + 0.5f * r - 0.418688f * g - 0.081312f * b;
            luma[i] = y;
            skin[i] = y > 40 && cb >= 77 && cb <= 127 && cr >= 133 && cr <= 173;
        }

        // a coarse grid of skin cells, then its 4-connected regions
        int cell = Math.max(1, Math.min(w, h) / 128);
        int gw = w / cell;
        int gh = h / cell;
        boolean[] grid = new boolean[gw * gh];
        for (int gy = 0; gy < gh; gy++) {
            for (int gx = 0; gx < gw; gx++) {
                int n = 0;
                for (int y = gy * cell; y < (gy + 1) * cell; y++) {
                    for (int x = gx * cell; x < (gx + 1) * cell; x++) {
                        if (skin[y * w + x]) n++;
                    }
                }
                grid[gy * gw + gx] = n * 2 >= cell * cell;
            }
        }

        List<Found> faces = new ArrayList<>();
        int[] label = new int[gw * gh];
        int[] queue = new int[gw * gh];
        int minCells = Math.max(12, gw * gh / 400);
        int next = 0;
        for (int start = 0; start < gw * gh; start++) {
            if (!grid[start] || label[start] != 0) continue;
            next++;
            int head = 0;
            int tail = 0;
            queue[tail++] = start;
            label[start] = next;
            int x0 = gw, x1 = -1, y0 = gh, y1 = -1;
            while (head < tail) {
                int c = queue[head++];
                int cx = c % gw;
                int cy = c / gw;
                x0 = Math.min(x0, cx);
                x1 = Math.max(x1, cx);
                y0 = Math.min(y0, cy);
                y1 = Math.max(y1, cy);
                int[] nb = {cx > 0 ? c - 1 : -1, cx < gw - 1 ? c + 1 : -1, cy > 0 ? c - gw : -1, cy < gh - 1 ? c + gw : -1};
                for (int n : nb) {
                    if (n >= 0 && grid[n] && label[n] == 0) {
                        label[n] = next;
                        queue[tail++] = n;
                    }
                }
            }
            if (tail < minCells) continue;
            Found f = region(luma, w, h, label, next, gw, cell, x0, x1, y0, y1, tail);
            if (f != null) faces.add(f);
        }
        return faces;
    }

    /** Checks one skin region for a face's shape and eyes; null when it is not one. */
    private static Found region(float[] luma, int w, int h, int[] label, int id, int gw, int cell,
                                int x0, int x1, int y0, int y1, int cells) {
        int bw = x1 - x0 + 1;
        int bh = y1 - y0 + 1;
        // a neck below the face makes the region tall: keep a face's proportion
        bh = Math.min(bh, Math.round(bw * 1.4f));
        if (bh < bw * 0.75f) return null;
        // rows of the region within the kept height, as [first, last] grid columns
        int[] rowMin = new int[bh];
        int[] rowMax = new int[bh];
        int inBox = 0;
        for (int gy = 0; gy < bh; gy++) {
            rowMin[gy] = Integer.MAX_VALUE;
            rowMax[gy] = -1;
            for (int gx = x0; gx <= x1; gx++) {
                if (label[(y0 + gy) * gw + gx] == id) {
                    rowMin[gy] = Math.min(rowMin[gy], gx);
                    rowMax[gy] = Math.max(rowMax[gy], gx);
                    inBox++;
                }
            }
        }
        if (inBox < 0.4f * bw * bh) return null;

        Found f = new Found();
        f.left = x0 * cell;
        f.top = y0 * cell;
        f.right = Math.min(w, (x1 + 1) * cell);
        f.bottom = Math.min(h, (y0 + bh) * cell);
        float fw = f.right - f.left;
        float fh = f.bottom - f.top;

        // mean brightness of the skin, and what counts as a dark feature against it
        double sum = 0;
        int n = 0;
        for (int y = (int) f.top; y < f.bottom; y++) {
            int gy = (y - (int) f.top) / cell;
            if (gy >= bh || rowMax[gy] < 0) continue;
            for (int x = rowMin[gy] * cell; x < (rowMax[gy] + 1) * cell && x < w; x++) {
                if (label[(y / cell) * gw + Math.min(x / cell, gw - 1)] == id) {
                    sum += luma[y * w + x];
                    n++;
                }
            }
        }
        if (n == 0) return null;
        float skinLuma = (float) (sum / n);
        float dark = Math.min(0.6f * skinLuma, skinLuma - 35);

        // eyes: the two largest dark blobs across the eye band; one wide blob (eyes joined by a
        // glasses frame) is searched again on each side of its middle
        int bandTop = (int) (f.top + 0.35f * fh);
        int bandBottom = (int) (f.top + 0.55f * fh);
        int bandLeft = (int) (f.left + 0.08f * fw);
        int bandRight = (int) (f.right - 0.08f * fw);
        List<float[]> eyes = blobs(luma, w, dark, bandLeft, bandRight, bandTop, bandBottom, rowMin, rowMax, (int) f.top, cell);
        if (eyes.size() == 1 && eyes.get(0)[2] > 0.4f * fw) {
            float[] joined = eyes.get(0);
            int middle = (int) joined[0];
            int half = (int) (joined[2] / 2) + 1;
            List<float[]> left = blobs(luma, w, dark, middle - half, middle - (int) (0.1f * fw), bandTop, bandBottom, rowMin, rowMax, (int) f.top, cell);
            List<float[]> right = blobs(luma, w, dark, middle + (int) (0.1f * fw), middle + half, bandTop, bandBottom, rowMin, rowMax, (int) f.top, cell);
            eyes = new ArrayList<>();
            if (!left.isEmpty() && !right.isEmpty()) {
                eyes.add(left.get(0));
                eyes.add(right.get(0));
            }
        }
        if (eyes.size() < 2) return null;
        float[] a = eyes.get(0)[0] < eyes.get(1)[0] ? eyes.get(0) : eyes.get(1);
        float[] b = a == eyes.get(0) ? eyes.get(1) : eyes.get(0);
        f.ax = a[0];
        f.ay = a[1];
        f.bx = b[0];
        f.by = b[1];
        f.eyeCloseA = closedness(a[3] / a[2]);
        f.eyeCloseB = closedness(b[3] / b[2]);
        float d = dist(f.ax, f.ay, f.bx, f.by);
        if (d < 0.2f * fw) return null;

        float mx = (f.ax + f.bx) / 2;
        float my = (f.ay + f.by) / 2;
        f.roll = (float) Math.toDegrees(Math.atan2(f.by - f.ay, f.bx - f.ax));
        f.yaw = (float) Math.toDegrees(Math.asin(clamp((mx - (f.left + fw / 2)) / (0.5f * fw), -1, 1)));
        f.pitch = (float) Math.toDegrees(Math.asin(clamp((my - (f.top + 0.45f * fh)) / (0.5f * fh), -1, 1)));

        // mouth: the largest dark blob below the nose
        List<float[]> mouth = blobs(luma, w, dark, (int) (mx - 0.6f * d), (int) (mx + 0.6f * d),
                (int) (my + 0.85f * d), Math.min((int) (my + 1.45f * d), (int) f.bottom), rowMin, rowMax, (int) f.top, cell);
        float[] m = mouth.isEmpty() ? null : mouth.get(0);
        if (m != null) {
            f.mouthOpen = m[3] / d;
            f.mouthWidth = m[2] / d;
        }
        f.mouthClose = clamp(1 - (f.mouthOpen - 0.08f) / 0.22f, 0, 1);
        f.mouthOpenBig = clamp((f.mouthOpen - 0.3f) / 0.2f, 0, 1);
        f.smile = m == null ? 0 : clamp((f.mouthWidth - 0.8f) / 0.4f, 0, 1) * 100;

        // glasses: a dark bar across the bridge between the eyes
        f.glasses = bridgeBar(luma, w, h, f.ax + 0.3f * d, f.bx - 0.3f * d, my - 0.25f * d, my + 0.15f * d, skinLuma);
        return f;
    }

    /**
     * Dark 8-connected blobs in a window, counting only pixels inside the face region: each
     * {centre x, centre y, width, height, pixel count}, largest first; specks are left out.
     */
    private static List<float[]> blobs(float[] luma, int w, float dark, int xa, int xb, int ya, int yb,
                                       int[] rowMin, int[] rowMax, int top, int cell) {
        List<float[]> found = new ArrayList<>();
        xa = Math.max(0, xa);
        xb = Math.min(w, xb);
        ya = Math.max(top, ya);
        int ww = xb - xa;
        int wh = yb - ya;
        if (ww <= 0 || wh <= 0) return found;
        boolean[] mask = new boolean[ww * wh];
        for (int r = 0; r < wh; r++) {
            int y = ya + r;
            int gy = (y - top) / cell;
            if (gy >= rowMin.length || rowMax[gy] < 0 || y * w >= luma.length) continue;
            int lo = Math.max(xa, rowMin[gy] * cell);
            int hi = Math.min(xb, (rowMax[gy] + 1) * cell);
            for (int x = lo; x < hi; x++) {
                mask[r * ww + x - xa] = luma[y * w + x] < dark;
            }
        }
        int minCount = Math.max(4, ww * wh / 2000);
        int[] queue = new int[ww * wh];
        for (int start = 0; start < ww * wh; start++) {
            if (!mask[start]) continue;
            mask[start] = false;
            int head = 0;
            int tail = 0;
            queue[tail++] = start;
            double sx = 0, sy = 0;
            int minX = ww, maxX = -1, minY = wh, maxY = -1;
            while (head < tail) {
                int c = queue[head++];
                int cx = c % ww;
                int cy = c / ww;
                sx += cx;
                sy += cy;
                minX = Math.min(minX, cx);
                maxX = Math.max(maxX, cx);
                minY = Math.min(minY, cy);
                maxY = Math.max(maxY, cy);
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        int nx = cx + dx;
                        int ny = cy + dy;
                        if (nx < 0 || ny < 0 || nx >= ww || ny >= wh) continue;
                        int n = ny * ww + nx;
                        if (mask[n]) {
                            mask[n] = false;
                            queue[tail++] = n;
                        }
                    }
                }
            }
            if (tail >= minCount) {
                found.add(new float[] {xa + (float) (sx / tail), ya + (float) (sy / tail), maxX - minX + 1, maxY - minY + 1, tail});
            }
        }
        found.sort((p, q) -> Float.compare(q[4], p[4]));
        return found;
    }

    /** An open eye's dark part (iris) is about as high as half its width; a closed one is a line. */
    private static float closedness(float heightToWidth) {
        return clamp((0.45f - heightToWidth) / 0.3f, 0, 1);
    }

    private static boolean bridgeBar(float[] luma, int w, int h, float xa, float xb, float ya, float yb, float skinLuma) {
        int x0 = Math.max(0, (int) xa);
        int x1 = Math.min(w, (int) xb);
        int y0 = Math.max(0, (int) ya);
        int y1 = Math.min(h, (int) yb);
        if (x1 - x0 < 2 || y1 - y0 < 3) return false;
        float[] rowMean = new float[y1 - y0];
        for (int y = y0; y < y1; y++) {
            float s = 0;
            for (int x = x0; x < x1; x++) s += luma[y * w + x];
            rowMean[y - y0] = s / (x1 - x0);
        }
        float[] sorted = rowMean.clone();
        java.util.Arrays.sort(sorted);
        return sorted[sorted.length / 2] - sorted[0] > 0.25f * skinLuma;
    }

    // ---- points ----

    /** The 134 points in input pixels; posed=false gives the frontal model (no roll, no yaw). */
    private static float[] points(Found f, boolean posed) {
        float[] p = new float[POINTS * 2];
        float d = dist(f.ax, f.ay, f.bx, f.by);
        float mx = (f.ax + f.bx) / 2;
        float my = (f.ay + f.by) / 2;
        float ang = posed ? (float) Math.toRadians(f.roll) : 0f;
        float cos = (float) Math.cos(ang);
        float sin = (float) Math.sin(ang);
        float shift = posed ? (float) Math.sin(Math.toRadians(f.yaw)) * 0.25f : 0f;

        // outline: the box's ellipse, turned by the roll around the box centre
        float cx = (f.left + f.right) / 2;
        float cy = (f.top + f.bottom) / 2;
        float rx = (f.right - f.left) / 2;
        float ry = (f.bottom - f.top) / 2;
        for (int k = 0; k < 36; k++) {
            double t = 2 * Math.PI * k / 36;
            float u = (float) -Math.sin(t) * rx;
            float v = (float) Math.cos(t) * ry;
            p[k * 2] = cx + u * cos - v * sin;
            p[k * 2 + 1] = cy + u * sin + v * cos;
        }

        // the rest in eye-distance units around the eye midpoint
        float[] uv = new float[66 * 2];
        int o = 0;
        for (int i = 0; i < 9; i++) { // eyebrows
            float t = i / 8f;
            uv[o++] = -0.75f + 0.5f * t;
            uv[o++] = -0.38f - 0.06f * (float) Math.sin(Math.PI * t);
        }
        for (int i = 0; i < 9; i++) {
            float t = i / 8f;
            uv[o++] = 0.25f + 0.5f * t;
            uv[o++] = -0.38f - 0.06f * (float) Math.sin(Math.PI * t);
        }
        for (int i = 0; i < 5; i++) { // nose bridge
            uv[o++] = shift * i / 4f;
            uv[o++] = 0.15f + 0.45f * i / 4f;
        }
        for (int i = 0; i < 10; i++) { // nostrils
            double t = Math.PI - Math.PI * i / 9;
            uv[o++] = shift + 0.25f * (float) Math.cos(t);
            uv[o++] = 0.68f + 0.08f * (float) Math.sin(t);
        }
        float mw = f.mouthWidth > 0 ? f.mouthWidth / 2 : 0.4f;
        float mo = f.mouthOpen / 2;
        for (int i = 0; i < 12; i++) { // mouth, outer
            double t = 2 * Math.PI * i / 12;
            uv[o++] = shift + mw * (float) Math.cos(t);
            uv[o++] = 1.1f + (0.1f + mo) * (float) Math.sin(t);
        }
        for (int i = 0; i < 8; i++) { // mouth, inner
            double t = 2 * Math.PI * i / 8;
            uv[o++] = shift + 0.7f * mw * (float) Math.cos(t);
            uv[o++] = 1.1f + mo * (float) Math.sin(t);
        }
        for (int i = 0; i < 13; i++) { // forehead
            float t = i / 12f;
            uv[o++] = -0.8f + 1.6f * t;
            uv[o++] = -0.7f - 0.15f * (float) Math.sin(Math.PI * t);
        }
        for (int i = 0; i < 66; i++) {
            float u = uv[i * 2] * d;
            float v = uv[i * 2 + 1] * d;
            p[(36 + i) * 2] = mx + u * cos - v * sin;
            p[(36 + i) * 2 + 1] = my + u * sin + v * cos;
        }

        // eyes: 15 contour points (outer corner first) and the centre
        float ax = f.ax, ay = f.ay, bx = f.bx, by = f.by;
        if (!posed) {
            ax = mx - d / 2;
            bx = mx + d / 2;
            ay = my;
            by = my;
        }
        eyePoints(p, 102, bx, by, d, cos, sin, f.eyeCloseB, false);
        eyePoints(p, 118, ax, ay, d, cos, sin, f.eyeCloseA, true);
        return p;
    }

    private static void eyePoints(float[] p, int first, float cx, float cy, float d, float cos, float sin,
                                  float close, boolean left) {
        float rw = 0.22f * d;
        float rh = rw * 0.5f * Math.max(0.1f, 1f - close);
        for (int i = 0; i < 15; i++) {
            double t = 2 * Math.PI * i / 15;
            float u = (float) Math.cos(t) * rw * (left ? -1 : 1);
            float v = (float) Math.sin(t) * rh;
            p[(first + i) * 2] = cx + u * cos - v * sin;
            p[(first + i) * 2 + 1] = cy + u * sin + v * cos;
        }
        p[(first + 15) * 2] = cx;
        p[(first + 15) * 2 + 1] = cy;
    }

    private static float dist(float x0, float y0, float x1, float y1) {
        return (float) Math.hypot(x1 - x0, y1 - y0);
    }

    private static float clamp(float v, float lo, float hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
