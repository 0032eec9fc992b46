package wcs.gamestore.utlis.dagger.component;

import dagger.internal.Preconditions;

import wcs.gamestore.utlis.dagger.module.ActivityModule;

/**
 * Holds no state, so every build() or create() returns an independent, empty component.
 */
public final class DaggerActivityComponent implements ActivityComponent {
  private DaggerActivityComponent(Builder builder) {
  }

  public static Builder builder() {
    return new Builder();
  }

  public static ActivityComponent create() {
    return new Builder().build();
  }

  public static final class Builder {
    private Builder() {
    }

    public ActivityComponent build() {
      return new DaggerActivityComponent(this);
    }

    /**
     * @deprecated This module is declared, but an instance is not used in the component. This method is a no-op.
     */
    @Deprecated
    public Builder activityModule(ActivityModule activityModule) {
      // A null module still fails fast here, even though the module is otherwise ignored.
      Preconditions.checkNotNull(activityModule);
      return this;
    }
  }
}
