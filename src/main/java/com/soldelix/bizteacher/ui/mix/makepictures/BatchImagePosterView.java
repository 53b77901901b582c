/*
 * Supplies the layout resource for a batch image poster view delegate; initViews does no work. The
 * constructor checks the context with a Kotlin null check after passing it to super.
 * REQUEST_POSTER is a request code, and the companion holds no members beyond its constructors.
 */
package com.soldelix.bizteacher.ui.mix.makepictures;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.soldelix.tonot.uibase.mvx.v.AppBaseViewDelegate;

import app.resource.ResourceIds;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class BatchImagePosterView extends AppBaseViewDelegate {
  /**
   * 制作海报请求码
   */
  public static final int REQUEST_POSTER = 1;

  @Override
  public int provideVLayoutRes() {
    return ResourceIds.view_batch_image_poster;
  }

  @Override
  public void initViews(boolean isForceCreate, Intent intent, Bundle savedInstanceState) {
  }

  public BatchImagePosterView(Context context) {
    super(context);
    Intrinsics.checkNotNullParameter(context, "context");
  }

  public static final Companion Companion = new Companion(null);
  public static final class Companion {
    private Companion() {
    }

    public Companion(DefaultConstructorMarker marker) {
      this();
    }
  }

}
