/*
 * Closes a ThirdPageSwipeable as soon as any page is selected in its ViewPager, after saving the
 * selected index in transitionMode; scroll events are ignored.
 */
package app.backpress;

import androidx.viewpager.widget.ViewPager;

import com.dorsaza.app.digistatmobile.ThirdPageSwipeable;

public final class ThirdPageChangeListener implements ViewPager.OnPageChangeListener {
    public final ThirdPageSwipeable activity;

    public ThirdPageChangeListener(ThirdPageSwipeable thirdPageSwipeable) {
        this.activity = thirdPageSwipeable;
    }

    @Override // androidx.viewpager.widget.ViewPager.OnPageChangeListener
    public final void onPageScrollStateChanged(int i) {
    }

    @Override // androidx.viewpager.widget.ViewPager.OnPageChangeListener
    public final void onPageScrolled(int i, float f, int i2) {
    }

    @Override // androidx.viewpager.widget.ViewPager.OnPageChangeListener
    public final void onPageSelected(int i) {
        ThirdPageSwipeable thirdPageSwipeable = this.activity;
        // The index is stored before finish is called, so it is already set during the finish
        // sequence.
        thirdPageSwipeable.transitionMode = i;
        thirdPageSwipeable.finish();
    }
}
