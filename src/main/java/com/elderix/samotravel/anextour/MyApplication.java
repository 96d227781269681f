/*
 * Initializes the Yandex metrics counter with the application context when the application process
 * starts.
 */
package com.elderix.samotravel.anextour;

import android.app.Application;

import com.yandex.metrica.Counter;


public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        Counter.initialize(getApplicationContext());
    }
}
