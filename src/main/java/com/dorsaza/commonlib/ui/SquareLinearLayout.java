/*
 * LinearLayout that always measures square, using the width it is offered for both sides.
 */
package com.dorsaza.commonlib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class SquareLinearLayout extends LinearLayout {
	public SquareLinearLayout(Context context) {
		super(context);
	}

	public SquareLinearLayout(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	public SquareLinearLayout(Context context, AttributeSet attributeSet, int defStyleAttr) {
		super(context, attributeSet, defStyleAttr);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Children are measured against the width spec in both directions, so their layout agrees
		// with the square size set below; the height spec is ignored.
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);    // The important part

		final int squarelinearlayout_width =
				View.MeasureSpec.getSize(widthMeasureSpec);

		setMeasuredDimension(squarelinearlayout_width, squarelinearlayout_width);
	}
}
