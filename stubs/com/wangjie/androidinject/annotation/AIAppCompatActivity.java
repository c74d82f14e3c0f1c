// Stand-in for AndroidInject (not served by Maven Central): sets the @AILayout layout and fills the @AIView fields.
package com.wangjie.androidinject.annotation;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.lang.reflect.Field;

public class AIAppCompatActivity extends AppCompatActivity {

    protected Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        AILayout layout = getClass().getAnnotation(AILayout.class);
        if (layout != null)
            setContentView(layout.value());
        for (Field field : getClass().getDeclaredFields()) {
            AIView view = field.getAnnotation(AIView.class);
            if (view == null)
                continue;
            field.setAccessible(true);
            try {
                field.set(this, findViewById(view.value()));
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
