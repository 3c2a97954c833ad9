/*
 * Fills likeButton on an AboutActivity from a source view and clears it again on unbind. The
 * required-view lookup fails if the id is missing or the view is of another type.
 */
package com.telrivik.skitracks.about;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telrivik.skitracks.R;
import com.facebook.share.widget.LikeView;

public class AboutActivity_ViewBinding implements Unbinder {
    private AboutActivity target;

    public AboutActivity_ViewBinding(AboutActivity target, View source) {
        this.target = target;

        target.likeButton = Utils.findRequiredViewAsType(source, R.id.lv_aa_like_button, "field 'likeButton'", LikeView.class);
    }

    @Override
    public void unbind() {
        AboutActivity target = this.target;
        // Unbinding works only once: target is set to null after the first call, so a second call
        // throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.likeButton = null;
    }
}
