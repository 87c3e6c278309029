/*
 * Shows a splash view that starts hidden, then floats up while fading twice before closing the
 * activity. The steps run in sequence: a 1 s wait, a 1.5 s rise and fade, a 0.3 s hidden return to
 * the start, a second 1.5 s rise and fade, then 1.5 s before finish, about 5.8 s in all. Each step
 * begins in the end callback of the one before it.
 */
package com.tortaren.boosterr;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        LinearLayout splash = findViewById(R.id.splash_view);
        // Hiding the view at once keeps it off screen during the first delay.
        splash.setVisibility(View.GONE);


        int delay = 1000; // delay for 1 sec.
        // Float the view up and fade it twice, then close the screen
        new Handler().postDelayed(new Runnable(){
            // The no-argument Handler posts to the looper of the thread that created it, here the
            // main thread, so run may safely touch views.
            public void run(){
                splash.setVisibility(View.VISIBLE);
                splash.animate().translationY(-300).setDuration(1500).alpha(0.0f).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        animation.setupStartValues();
                        splash.setVisibility(View.GONE);
                        // Every animate() call returns the view's single property animator, so
                        // each step sets a fresh listener; otherwise the previous end callback
                        // would run again and repeat the chain.
                        splash.animate().translationY(0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                animation.setupStartValues();
                                splash.setVisibility(View.VISIBLE);
                                // Alpha is restored directly because the first fade left it at 0
                                // and the reset step did not animate it.
                                splash.setAlpha(1.0f);
                                splash.requestLayout();
                                splash.animate().translationY(-300).alpha(0.0f).setDuration(1500).setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        splash.setVisibility(View.GONE);
                                        int delay = 1500; // delay for 1.5 sec.
                                        new Handler().postDelayed(new Runnable(){
                                            public void run(){
                                                finish();
                                            }
                                        }, delay);
                                    }
                                });
                            }
                        });
                    }
                });
            }
        }, delay);
    }
}
