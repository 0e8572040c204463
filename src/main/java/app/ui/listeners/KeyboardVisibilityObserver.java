/*
 * Sets up keyboard-visibility reporting for a DRActivity. The constructor reports the current
 * state to the DiaryDispatcher at once. It then registers itself for lifecycle events and attaches
 * its KeyboardLayoutListener to the content view, and that listener reports later changes. On
 * pause the layout listener is detached; this class attaches it only in the constructor.
 */
package app.ui.listeners;

import android.graphics.Rect;

import androidx.annotation.CallSuper;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import app.diary.DiaryDispatcher;
import app.validation2.DatasetMapper;

import com.dorsaza.app.digistatmobile.modules.diary.DRActivity;

public final class KeyboardVisibilityObserver implements LifecycleObserver {
    public final DRActivity activity;
    public final DiaryDispatcher callback;
    public final KeyboardLayoutListener layoutListener;

    public KeyboardVisibilityObserver(DRActivity diaryActivity, DiaryDispatcher diaryDispatcher) {
        this.activity = diaryActivity;
        this.callback = diaryDispatcher;
        // Must come after activity is assigned, because the listener's constructor reads
        // owner.activity.
        this.layoutListener = new KeyboardLayoutListener(this);
        boolean isKeyboardVisible = DatasetMapper.isKeyboardVisible(diaryActivity);
        Rect rect = new Rect();
        DatasetMapper.getContentView(diaryActivity).getWindowVisibleDisplayFrame(rect);
        // This is the same height gap that the layout listener computes on each change.
        int height = DatasetMapper.getContentView(diaryActivity).getHeight() - rect.height();
        if (isKeyboardVisible) {
            diaryDispatcher.invoke(Boolean.valueOf(true), Integer.valueOf(height));
        } else if (!isKeyboardVisible) {
            diaryDispatcher.invoke(Boolean.valueOf(false), Integer.valueOf(height));
        }
        // Registering with the lifecycle is what makes onLifecyclePause run on ON_PAUSE.
        diaryActivity.getLifecycle().addObserver(this);
        DatasetMapper.getContentView(diaryActivity).getViewTreeObserver().addOnGlobalLayoutListener(this.layoutListener);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    @CallSuper
    public final void onLifecyclePause() {
        // Removes the very instance that was added, since the view tree observer matches listeners
        // by instance.
        DatasetMapper.getContentView(this.activity).getViewTreeObserver().removeOnGlobalLayoutListener(this.layoutListener);
    }
}
