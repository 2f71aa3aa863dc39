package com.elvovia.sdk;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

public class NavigationBarUtil {

    // To use this class, invoke initActivity() with the page's root view once the content view is set.

    private View mRoot;
    private int navigationBarHeightPrevious;

    /**
     * Nothing keeps the instance but the listener on the root's view tree, so each call adds
     * another listener that pads the same root; call it once per root.
     */
    public static void initActivity(View root) {
        new NavigationBarUtil(root);
    }

    /**
     * 虚拟导航栏遮挡页面时方法
     */
    private NavigationBarUtil(View root) {
        mRoot = root;
        mRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                possiblyPadRoot();
            }
        });
    }

    private void possiblyPadRoot() {
        Rect r = new Rect();
        mRoot.getWindowVisibleDisplayFrame(r);
        int rootHeight = mRoot.getRootView().getHeight();
        // What the visible frame leaves uncovered at the bottom of the window.
        int coveredHeight = rootHeight - r.bottom;
        // A gap above a quarter of the screen is the soft keyboard, which AndroidBug5497Workaround
        // handles; a smaller one is the on-screen navigation bar, kept clear by a bottom padding.
        if (coveredHeight >= 0 && coveredHeight <= rootHeight / 4 && coveredHeight != navigationBarHeightPrevious) {
            // With a 2000-pixel root, gaps up to 500 count as a navigation bar. A 120 gap becomes
            // a 120 bottom padding, and an 800 gap leaves the padding as it was.
            mRoot.setPadding(mRoot.getPaddingLeft(), mRoot.getPaddingTop(), mRoot.getPaddingRight(), coveredHeight);
            // Only a changed gap is applied, so repeated layout passes with the same gap do not
            // set the padding again.
            navigationBarHeightPrevious = coveredHeight;
        }
    }
}
