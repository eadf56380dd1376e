package com.syrania.app;

/** Sets the login view's accessibility pane title. */
public final class LoginPaneTitle {
  /**
   * Forwards to View.setAccessibilityPaneTitle on the given view.
   */
  public static void setPaneTitle(SyraniaLoginView view, CharSequence value) { view.setAccessibilityPaneTitle(value); }
}
