/*
 * Supplies an InputMethodManager by asking the given ApplicationModule again on each get() call;
 * create() is a static shortcut for the constructor.
 */
package wcs.gamestore.utlis.dagger.module;

import android.view.inputmethod.InputMethodManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApplicationModule_ProvideInputMethodFactory implements Factory<InputMethodManager> {
  private final ApplicationModule module;

  public ApplicationModule_ProvideInputMethodFactory(ApplicationModule module) {
    this.module = module;
  }

  @Override
  public InputMethodManager get() {
    // A null from the module becomes a NullPointerException with this message instead of being
    // returned.
    return Preconditions.checkNotNull(module.provideInputMethod(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<InputMethodManager> create(ApplicationModule module) {
    return new ApplicationModule_ProvideInputMethodFactory(module);
  }
}
