// Stand-in for the Crosswalk runtime (a renderer that no registry serves): only the members that
// the Crosswalk Cordova engine and the app call, doing no rendering.
package org.xwalk.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JavascriptInterface {
}
