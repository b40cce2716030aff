/*
 * Lets Glide load a picked media Uri, wrapped in DecryptableUri, as an InputStream read through
 * the content resolver. Factory builds the loader, and each request's load data pairs a cache key
 * made from the model with a StreamLocalUriFetcher that opens the Uri.
 */
package org.thoughtcrime.securesms.mms;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.StreamLocalUriFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;

import java.io.InputStream;
import java.util.Objects;

/**
 * Glide loader of the media a user picked (a {@link DecryptableUri}): its bytes are read through
 * the content resolver. The app's Glide module registers {@link Factory} for it.
 */
public class DecryptableStreamUriLoader implements ModelLoader<DecryptableStreamUriLoader.DecryptableUri, InputStream> {

  private final Context context;

  private DecryptableStreamUriLoader(Context context) {
    this.context = context;
  }

  @Override
  public @Nullable LoadData<InputStream> buildLoadData(@NonNull DecryptableUri model, int width, int height, @NonNull Options options) {
    // The ObjectKey relies on DecryptableUri's equals and hashCode, so two wrappers of the same
    // Uri share one cache entry.
    return new LoadData<>(new ObjectKey(model), new StreamLocalUriFetcher(context.getContentResolver(), model.uri));
  }

  @Override
  public boolean handles(@NonNull DecryptableUri model) {
    // Accepts every DecryptableUri; width, height and options don't change the stream that is
    // read.
    return true;
  }

  public static class Factory implements ModelLoaderFactory<DecryptableUri, InputStream> {

    private final Context context;

    public Factory(Context context) {
      // Keeps the application context, so loaders never hold the shorter-lived context passed in.
      this.context = context.getApplicationContext();
    }

    @Override
    public @NonNull ModelLoader<DecryptableUri, InputStream> build(@NonNull MultiModelLoaderFactory multiFactory) {
      return new DecryptableStreamUriLoader(context);
    }

    @Override
    public void teardown() {
    }
  }

  public static class DecryptableUri {
    public @NonNull Uri uri;

    public DecryptableUri(@NonNull Uri uri) {
      this.uri = uri;
    }

    @Override
    public boolean equals(Object o) {
      // Equality, like the hash below, rests on the Uri alone.
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      return uri.equals(((DecryptableUri) o).uri);
    }

    @Override
    public int hashCode() {
      return Objects.hash(uri);
    }
  }
}
