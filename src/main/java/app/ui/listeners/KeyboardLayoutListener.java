/*
 * Watches global layout passes of a diary activity's content view and reports keyboard show and
 * hide changes to the owner's DiaryDispatcher. It keeps the last reported state in keyboardOpen
 * and calls the dispatcher only when that state flips. Each call passes the new visibility and the
 * gap between the content view's height and the visible window frame.
 */
package app.ui.listeners;

import android.graphics.Rect;
import android.view.ViewTreeObserver;

import app.diary.DiaryDispatcher;
import app.validation2.DatasetMapper;

import com.dorsaza.app.digistatmobile.modules.diary.DRActivity;

public final class KeyboardLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public boolean keyboardOpen;
    public final KeyboardVisibilityObserver owner;

    public KeyboardLayoutListener(KeyboardVisibilityObserver keyboardVisibilityObserver) {
        this.owner = keyboardVisibilityObserver;
        // Seeded with the current state, so the first layout pass does not repeat the report that
        // the owner's constructor already sent.
        this.keyboardOpen = DatasetMapper.isKeyboardVisible(keyboardVisibilityObserver.activity);
    }

    @Override
    public final void onGlobalLayout() {
        KeyboardVisibilityObserver keyboardVisibilityObserver = this.owner;
        boolean isKeyboardVisible = DatasetMapper.isKeyboardVisible(keyboardVisibilityObserver.activity);
        // Layout passes are frequent; returning here means the dispatcher fires only when
        // visibility has actually changed.
        if (isKeyboardVisible == this.keyboardOpen) {
            return;
        }
        DRActivity diaryActivity = keyboardVisibilityObserver.activity;
        Rect rect = new Rect();
        DatasetMapper.getContentView(diaryActivity).getWindowVisibleDisplayFrame(rect);
        // For example, a content view 1920 px tall with a visible frame 1200 px tall gives 720.
        int height = DatasetMapper.getContentView(diaryActivity).getHeight() - rect.height();
        DiaryDispatcher diaryDispatcher = keyboardVisibilityObserver.callback;
        if (isKeyboardVisible) {
            diaryDispatcher.invoke(Boolean.valueOf(true), Integer.valueOf(height));
        } else if (!isKeyboardVisible) {
            diaryDispatcher.invoke(Boolean.valueOf(false), Integer.valueOf(height));
        }
        // Updated after the dispatch, so a flip back on a later pass is reported again.
        this.keyboardOpen = isKeyboardVisible;
    }
}
