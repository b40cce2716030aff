package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import org.thoughtcrime.securesms.mms.DecryptableStreamUriLoader;

import java.io.InputStream;
import java.util.Collections;
import java.util.Set;

/**
 * The app's Glide module, in the form Glide's annotation processor generates it (stands in for the
 * missing generated class). Glide finds it by name and takes its request manager factory, so that
 * every {@code Glide.with(...)} returns a {@link org.thoughtcrime.securesms.mms.GlideRequests}, and the app's
 * loaders (picked media as {@link DecryptableStreamUriLoader.DecryptableUri}) join Glide's registry.
 */
@SuppressWarnings("unused")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {

  GeneratedAppGlideModuleImpl(Context context) {
  }

  @Override
  public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
    registry.append(DecryptableStreamUriLoader.DecryptableUri.class, InputStream.class, new DecryptableStreamUriLoader.Factory(context));
  }

  @Override
  public boolean isManifestParsingEnabled() {
    return false;
  }

  @Override
  @NonNull
  public Set<Class<?>> getExcludedModuleClasses() {
    return Collections.emptySet();
  }

  @Override
  @NonNull
  GeneratedRequestManagerFactory getRequestManagerFactory() {
    return new GeneratedRequestManagerFactory();
  }
}
