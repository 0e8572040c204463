/*
 * Holds one shared DiaryFragment, created when the interface is first initialized.
 */
package http;

import app.diary.ui.DiaryFragment;

public interface ResponseDefaults {
	DiaryFragment defaultInstance = new DiaryFragment();
}
