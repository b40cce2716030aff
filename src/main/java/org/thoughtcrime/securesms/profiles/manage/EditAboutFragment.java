/*
 * Turns a plain profile text into tappable spans in five passes, one regex per kind of link, each
 * reporting its value to the matching listener method. Passes run in a fixed order and a later
 * pass skips any match touching an earlier span, so the order sets which kind wins. The outer
 * class only hosts the parser and cannot be made.
 */
package org.thoughtcrime.securesms.profiles.manage;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The profile "about" text: {@link ProfileAboutParser} turns the e-mail addresses, phone numbers,
 * links, @mentions and #hashtags in it into tappable spans that report to an
 * {@link ProfileAboutParser.OnAboutClickListener}.
 */
public final class EditAboutFragment {

  private EditAboutFragment() {}

  public static final class ProfileAboutParser {

    public interface OnAboutClickListener {
      void onEmailClick(String email);
      void onPhoneClick(String phoneNumber);
      void onUrlClick(String url);
      void onMentionClick(String username);
      void onHashtagClick(String hashtag);
    }

    private static final Pattern EMAIL   = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
    private static final Pattern URL     = Pattern.compile("(?:https?://|www\\.)[^\\s]+");
    private static final Pattern PHONE   = Pattern.compile("\\+?\\d[\\d -]{6,}\\d");
    private static final Pattern MENTION = Pattern.compile("(?<![\\w@])@([A-Za-z0-9_.]*[A-Za-z0-9_])");
    private static final Pattern HASHTAG = Pattern.compile("(?<!\\w)#(\\w+)");

    private ProfileAboutParser() {}

    /** The text with its links made tappable, drawn in the view's link colour; a span never overlaps one found before it. */
    public static @NonNull CharSequence parse(@NonNull String text, @NonNull OnAboutClickListener listener) {
      SpannableString spannable = new SpannableString(text);

      link(spannable, EMAIL, 0, listener::onEmailClick);
      link(spannable, URL, 0, listener::onUrlClick);
      // Spaces and dashes are stripped before reporting, so "+1 555-0100 99" arrives as
      // "+1555010099".
      link(spannable, PHONE, 0, value -> listener.onPhoneClick(value.replaceAll("[ -]", "")));
      // Group 1 drops the leading @ or #, while the span still covers it.
      link(spannable, MENTION, 1, listener::onMentionClick);
      link(spannable, HASHTAG, 1, listener::onHashtagClick);
      return spannable;
    }

    private interface Target {
      void onClick(String value);
    }

    private static void link(SpannableString spannable, Pattern pattern, int group, Target target) {
      Matcher matcher = pattern.matcher(spannable);
      while (matcher.find()) {
        int start = matcher.start();
        int end   = matcher.end();
        // A match overlapping any span already set is skipped whole, not trimmed.
        if (spannable.getSpans(start, end, ClickableSpan.class).length > 0) {
          continue;
        }
        // Captured now, so each span reports its own match when tapped later.
        String value = matcher.group(group);
        spannable.setSpan(new ClickableSpan() {
          @Override
          public void onClick(@NonNull View widget) {
            target.onClick(value);
          }

          @Override
          public void updateDrawState(@NonNull TextPaint paint) {
            paint.setColor(paint.linkColor);
            paint.setUnderlineText(false);
          }
        }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
    }
  }
}
