package com.melbero.cgxlib;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The streaming screen. (Skeleton: written by the session-screen issue.)
 */
public class ActivityStream extends AppCompatActivity {
}
