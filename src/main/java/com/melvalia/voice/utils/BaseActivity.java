/*
 * An AppCompatActivity subclass that adds no members of its own.
 */
package com.melvalia.voice.utils;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
}
