package com.galridex.reader.fragments;

import androidx.fragment.app.Fragment;

/** The user's courses; what it shows is not part of this project. */
public class MyCoursesFragment extends Fragment {

    /** Set when a course's remaining time changed, so the list refreshes. */
    public static boolean sRefreshCourseListFlag = false;
}
