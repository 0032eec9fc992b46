/*
 * Dagger component over ActivityModule that declares no provision or injection methods.
 */
package wcs.gamestore.utlis.dagger.component;

import dagger.Component;

import wcs.gamestore.utlis.dagger.module.ActivityModule;

@Component(modules = ActivityModule.class)
public interface ActivityComponent {
}
