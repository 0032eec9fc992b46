/*
 * Dagger module that takes a Context at construction and provides system services from it; its
 * single provider looks up the input method manager.
 */
package wcs.gamestore.utlis.dagger.module;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import dagger.Module;
import dagger.Provides;

@Module
public class ApplicationModule {
    private final Context context;

    public ApplicationModule(Context context) {
        this.context = context;
    }

    @Provides
    InputMethodManager provideInputMethod() {
        return (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
