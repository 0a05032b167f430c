/*
 * Keeps one lazily made fragment whose list is the shared cart.
 */
package com.galridex.reader.fragments;

import androidx.fragment.app.Fragment;

import com.galridex.reader.entities.ShoppingCartOrderEntity;

import java.util.ArrayList;
import java.util.List;

/** The shopping cart: one instance holds the cart's items for the checkout screens. */
public class ShoppingCartFragment extends Fragment {

    private static ShoppingCartFragment sInstance;
    private final List<ShoppingCartOrderEntity> mCartItems = new ArrayList<>();

    /**
     * Locking on the class keeps two first calls from making two instances.
     */
    public static synchronized ShoppingCartFragment getInstance() {
        if (sInstance == null) {
            sInstance = new ShoppingCartFragment();
        }
        return sInstance;
    }

    /**
     * Returns the live list itself, so additions by any caller show up for every other holder.
     */
    public List<ShoppingCartOrderEntity> getCartItems() {
        return mCartItems;
    }
}
