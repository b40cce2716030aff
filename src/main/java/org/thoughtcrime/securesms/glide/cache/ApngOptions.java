package org.thoughtcrime.securesms.glide.cache;

import com.bumptech.glide.load.Option;

/**
 * Glide request options of the host's animated PNG loading: {@link #ANIMATE} asks for the animation
 * to be kept instead of its first frame. It is part of the request's cache key.
 */
public final class ApngOptions {

  public static final Option<Boolean> ANIMATE = Option.memory("org.thoughtcrime.securesms.glide.cache.ApngOptions.Animate", false);

  private ApngOptions() {
  }
}
