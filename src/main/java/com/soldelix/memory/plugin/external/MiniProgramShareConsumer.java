/*
 * Rx callback that takes loaded thumbnail bytes and passes them, with the captured context and
 * invite strings, to the plugin's mini-program invite share.
 */
package com.soldelix.memory.plugin.external;

import android.content.Context;

import app.model2.ThreeStrings;

import io.reactivex.functions.Consumer;

public final class MiniProgramShareConsumer implements Consumer {
  public ThreeStrings invite;

  public final Context context;

  public final Plugin plugin;

  public MiniProgramShareConsumer(Plugin plugin, Context context, ThreeStrings invite) {
    this.plugin = plugin;
    this.context = context;
    this.invite = invite;
  }

  @Override
  public final void accept(Object o) {
    // The raw Consumer type forces a cast, so any value other than byte[] throws
    // ClassCastException.
    plugin.shareInviteMiniProgramSafely(context, invite, (byte[]) o);
  }
}
