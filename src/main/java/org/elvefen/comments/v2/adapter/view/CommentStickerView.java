/*
 * A view for a comment sticker that shows either a Lottie animation or a static or animated image,
 * keeping exactly one of the two child views visible. init inflates the layout and creates one
 * reusable Lottie drawable; setSticker picks a loader by the sticker's type string and hides the
 * other view. clearAnimatedDrawable releases the Lottie view's drawable, for example before the
 * view is reused.
 */
package org.elvefen.comments.v2.adapter.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import org.elvefen.base.ui.AndroidUtilities;
import org.elvefen.request.models.StickerItem;
import org.telegram.ui.Components.RLottieDrawable;
import org.telegram.ui.Components.RLottieImageView;
import org.telegram.ui.Components.TGSRequestManager;
import org.thoughtcrime.securesms.R;
import org.thoughtcrime.securesms.glide.cache.ApngOptions;
import org.thoughtcrime.securesms.mms.GlideRequests;

public class CommentStickerView extends FrameLayout {
    private ImageView stickerImage;
    private RLottieImageView stickerLottie;
    /**
     * Created once in init and reused by every Lottie load into this view.
     */
    private RLottieDrawable stickerLottieDrawable;

    public CommentStickerView(@NonNull Context context) {
        super(context);
        init();
    }

    public CommentStickerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        View.inflate(getContext(), R.layout.comment_sticker_view, this);

        stickerImage = findViewById(R.id.sticker_image);
        stickerLottie = findViewById(R.id.sticker_lottie);

        stickerLottie = findViewById(R.id.sticker_lottie);
        // The drawable is sized from AndroidUtilities.newDp of 100, so both of its sides use the
        // value that call returns for this context.
        int size = AndroidUtilities.newDp(getContext(), 100);
        stickerLottieDrawable = new RLottieDrawable(size, size, false);
    }

    public void setSticker(@NonNull GlideRequests requestManager, TGSRequestManager tgsRequestManager, @NonNull StickerItem stickerDocument) {
        // The type must be non-null, because equals is called on it. Only the exact string "tgs"
        // takes the Lottie path; any other type goes to Glide.
        if (stickerDocument.getType().equals("tgs")) {
            stickerLottie.setVisibility(VISIBLE);
            stickerImage.setVisibility(GONE);
            // The sticker's id is passed as a string together with its URL to the TGS loader,
            // which renders into the shared drawable and the Lottie view.
            tgsRequestManager.load(stickerDocument.getUrl(), String.valueOf(stickerDocument.getId())).into(stickerLottieDrawable, stickerLottie);
        } else {
            stickerImage.setVisibility(VISIBLE);
            stickerLottie.setVisibility(GONE);
            // Glide caches the decoded resource on disk, cross-fades it in, enables APNG animation
            // through ApngOptions.ANIMATE and shows the emoji hint drawable if loading fails.
            requestManager.load(stickerDocument.getUrl()).diskCacheStrategy(DiskCacheStrategy.RESOURCE).transition(DrawableTransitionOptions.withCrossFade()).set(ApngOptions.ANIMATE, true).error(R.drawable.ic_fluent_emoji_hint_48_regular).into(stickerImage);
        }
    }

    /**
     * Only the Lottie view's drawable is cleared; an image that Glide has loaded into stickerImage
     * is left as it is.
     */
    public void clearAnimatedDrawable() {
        stickerLottie.clearAnimationDrawable();
    }
}
