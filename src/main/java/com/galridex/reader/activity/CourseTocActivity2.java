package com.galridex.reader.activity;

import androidx.appcompat.app.AppCompatActivity;

/** The course's table of contents; what it shows is not part of this project. */
public class CourseTocActivity2 extends AppCompatActivity {

    /** Set when an item was completed, so the table of contents refreshes its items. */
    public static boolean sRefreshItemFlag = false;
}
