// Stand-in for AndroidInject (not served by Maven Central): a field filled with findViewById(value).
package com.wangjie.androidinject.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface AIView {
    int value();
}
