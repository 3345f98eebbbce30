package app.face;

import android.graphics.Bitmap;

public interface FeatureModel {

  void load();

  void unload();

  /**
   * Returns the feature vector computed for one bitmap.
   */
  double[] extractFeatures(Bitmap bitmap);

  void initialize();

  String getPath();

  String getLabelFile();

  String getInputName();

  String getOutputName();

  String getName();

  String getLabel();

  String getVersion();

  float getThreshold();
}
