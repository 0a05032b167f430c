package com.galridex.reader.fragments;

import androidx.fragment.app.Fragment;

/** A page that the app shows; what it holds is not part of this project. */
public class ProfileZoomFragment extends Fragment {
}
