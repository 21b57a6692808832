/*
 * Forwards lifecycle events from a LifecycleOwner to its AppOpenManager, calling onStart only for
 * ON_START events.
 */
package com.jalranor.sismaalert;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

/** Adapts the given {@link AppOpenManager} to the given {@link LifecycleOwner}. */
public class AppOpenManager_LifecycleAdapter implements GeneratedAdapter {
  final AppOpenManager mReceiver;

  AppOpenManager_LifecycleAdapter(AppOpenManager receiver) {
    this.mReceiver = receiver;
  }

  /**
   * Calls flagged onAny are ignored; when a logger is supplied, onStart runs only if the logger
   * approves it, which keeps it from running twice for one event.
   */
  @Override
  public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny,
      MethodCallsLogger logger) {
    boolean hasLogger = logger != null;
    if (onAny) {
      return;
    }
    if (event == Lifecycle.Event.ON_START) {
      if (!hasLogger || logger.approveCall("onStart", 1)) {
        mReceiver.onStart();
      }
      return;
    }
  }
}
