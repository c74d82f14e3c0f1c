// Stand-in for AndroidInject (not served by Maven Central): names the layout of an AIAppCompatActivity.
package com.wangjie.androidinject.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AILayout {
    int value();
}
