/*
 * Wires the three option buttons of PhotoOptionsFragment to its click methods when ButterKnife
 * binds the layout, and detaches them on unbind. Each button is found as a required view, kept in
 * a field and given a debouncing listener that calls onSharePressed, onSavePressed or
 * onDiscardPressed. No view fields are written into the fragment. A second unbind call throws.
 */
package com.telrivik.skitracks.photos;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telrivik.skitracks.R;

public class PhotoOptionsFragment_ViewBinding implements Unbinder {
  private PhotoOptionsFragment target;

  private View shareButton;

  private View saveButton;

  private View discardButton;

  public PhotoOptionsFragment_ViewBinding(final PhotoOptionsFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the layout lacks this id, naming the handler method in the
    // message.
    view = Utils.findRequiredView(source, R.id.photo_options_share_btn, "method 'onSharePressed'");
    shareButton = view;
    // Debouncing drops a rapid second click, so one tap triggers one share.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSharePressed();
      }
    });
    view = Utils.findRequiredView(source, R.id.photo_options_save_btn, "method 'onSavePressed'");
    saveButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSavePressed();
      }
    });
    view = Utils.findRequiredView(source, R.id.photo_options_discard_btn, "method 'onDiscardPressed'");
    discardButton = view;
    // A single debounced tap reaches onDiscardPressed once, so the confirmation dialog opens only
    // once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDiscardPressed();
      }
    });
  }

  @Override
  public void unbind() {
    PhotoOptionsFragment target = this.target;
    // target is nulled on the first call, so a repeat call is detected here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing each listener drops the anonymous listeners' references to the fragment.
    shareButton.setOnClickListener(null);
    shareButton = null;
    saveButton.setOnClickListener(null);
    saveButton = null;
    discardButton.setOnClickListener(null);
    discardButton = null;
  }
}
