package com.syrovik.sunnytrack.ui.splash;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.syrovik.sunnytrack.ui.main.MainActivity;

public class SplashScreenActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opens the main screen right away and leaves, so back from the main screen leaves the
        // app; this activity sets no layout of its own.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
