/*
 * Dagger module with no provider methods, so it binds nothing.
 */
package wcs.gamestore.utlis.dagger.module;

import dagger.Module;

@Module
public class ActivityModule {
}
