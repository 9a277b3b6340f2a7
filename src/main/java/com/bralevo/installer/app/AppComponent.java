/*
 * Dagger component whose only job is handing out a Model built from AppModule's bindings.
 */
package com.bralevo.installer.app;

import dagger.Component;

@Component(modules = AppModule.class)
public interface AppComponent {

    Model model();
}
