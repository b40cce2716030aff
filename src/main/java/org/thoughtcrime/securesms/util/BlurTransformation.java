package org.thoughtcrime.securesms.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Glide transformation that blurs an image (stands in for the missing host class): the bitmap is
 * scaled down by {@code bitmapScaleFactor} (with or without filtering) and then blurred with
 * {@code blurRadius} pixels, three box blur passes that approach a Gaussian blur.
 */
public final class BlurTransformation extends BitmapTransformation {

  private static final String ID = "org.thoughtcrime.securesms.util.BlurTransformation";

  private final float   bitmapScaleFactor;
  private final float   blurRadius;
  private final boolean filter;

  public BlurTransformation(@NonNull Context context, float bitmapScaleFactor, float blurRadius) {
    this(context, bitmapScaleFactor, blurRadius, true);
  }

  public BlurTransformation(@NonNull Context context, float bitmapScaleFactor, float blurRadius, boolean filter) {
    this.bitmapScaleFactor = bitmapScaleFactor;
    this.blurRadius        = blurRadius;
    this.filter            = filter;
  }

  @Override
  protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
    Matrix scaleMatrix = new Matrix();
    scaleMatrix.setScale(bitmapScaleFactor, bitmapScaleFactor);

    Bitmap scaled  = Bitmap.createBitmap(toTransform, 0, 0, toTransform.getWidth(), toTransform.getHeight(), scaleMatrix, filter);
    Bitmap blurred = scaled.copy(Bitmap.Config.ARGB_8888, true);
    if (scaled != toTransform && scaled != blurred) scaled.recycle();

    int radius = Math.max(1, Math.round(blurRadius));
    int width  = blurred.getWidth();
    int height = blurred.getHeight();
    int[] pixels = new int[width * height];
    blurred.getPixels(pixels, 0, width, 0, 0, width, height);
    int[] buffer = new int[pixels.length];
    for (int pass = 0; pass < 3; pass++) {
      boxBlur(pixels, buffer, width, height, radius, true);
      boxBlur(buffer, pixels, width, height, radius, false);
    }
    blurred.setPixels(pixels, 0, width, 0, 0, width, height);
    return blurred;
  }

  /** One box blur pass along rows (horizontal) or columns, from {@code in} to {@code out}. */
  private static void boxBlur(int[] in, int[] out, int width, int height, int radius, boolean horizontal) {
    int lines  = horizontal ? height : width;
    int length = horizontal ? width : height;
    for (int line = 0; line < lines; line++) {
      for (int i = 0; i < length; i++) {
        int a = 0, r = 0, g = 0, b = 0, count = 0;
        for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
          int p = in[horizontal ? line * width + k : k * width + line];
          a += p >>> 24;
          r += (p >> 16) & 0xFF;
          g += (p >> 8) & 0xFF;
          b += p & 0xFF;
          count++;
        }
        out[horizontal ? line * width + i : i * width + line] = ((a / count) << 24) | ((r / count) << 16) | ((g / count) << 8) | (b / count);
      }
    }
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof BlurTransformation)) return false;
    BlurTransformation other = (BlurTransformation) o;
    return other.bitmapScaleFactor == bitmapScaleFactor && other.blurRadius == blurRadius && other.filter == filter;
  }

  @Override
  public int hashCode() {
    return ID.hashCode() ^ Float.floatToIntBits(bitmapScaleFactor) * 31 ^ Float.floatToIntBits(blurRadius) * 17 ^ (filter ? 1 : 0);
  }

  @Override
  public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
    messageDigest.update((ID + bitmapScaleFactor + blurRadius + filter).getBytes(StandardCharsets.UTF_8));
  }
}
