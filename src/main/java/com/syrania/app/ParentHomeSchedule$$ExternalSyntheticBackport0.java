package com.syrania.app;

/** Internal desugaring helper. */
public final class ParentHomeSchedule$$ExternalSyntheticBackport0 {
  /**
   * Forwards to View.setAccessibilityPaneTitle on the given view.
   */
  public static void setPaneTitle(SyraniaLoginView view, CharSequence value) { view.setAccessibilityPaneTitle(value); }
}
