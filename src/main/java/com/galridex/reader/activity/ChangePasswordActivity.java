package com.galridex.reader.activity;

import androidx.appcompat.app.AppCompatActivity;

/** A screen that the app opens; what it shows is not part of this project. */
public class ChangePasswordActivity extends AppCompatActivity {
}
