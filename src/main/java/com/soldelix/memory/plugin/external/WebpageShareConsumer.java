package com.soldelix.memory.plugin.external;

import android.content.Context;

import app.model2.TextFields;

import io.reactivex.functions.Consumer;

/**
 * Holds the plugin, context and item so accept can pass the received bytes on as the webpage
 * thumbnail.
 */
public final class WebpageShareConsumer implements Consumer {
  public TextFields shareItem;

  public final Context context;

  public final Plugin plugin;

  public WebpageShareConsumer(Plugin plugin, Context context, TextFields shareItem) {
    this.plugin = plugin;
    this.context = context;
    this.shareItem = shareItem;
  }

  @Override
  public final void accept(Object o) {
    plugin.shareInviteWebpageSafely(context, shareItem, (byte[]) o);
  }
}
