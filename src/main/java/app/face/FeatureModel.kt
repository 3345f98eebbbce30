/*
 * Contract for a face embedding model: load and unload, feature extraction from a bitmap, plus its
 * names, paths and threshold.
 */
package app.face

import android.graphics.Bitmap

interface FeatureModel {

  fun load()

  fun unload()

  fun extractFeatures(bitmap: Bitmap): DoubleArray?

  fun initialize()

  val path: String

  val labelFilename: String

  val inputName: String

  val outputName: String

  val modelName: String

  val label: String

  val webPath: String

  val threshold: Float
}
