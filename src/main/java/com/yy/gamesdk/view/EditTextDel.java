/*
 * Keeps the right compound drawable in step with the text: the constructor and the text watcher
 * both call updateDelMark, which leaves the other three drawables as they are. The mark is the
 * drawable named yyg_img_del in the host package and is given explicit bounds, since
 * setCompoundDrawables needs them to draw it.
 */
package com.yy.gamesdk.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

// An EditText that shows a delete mark at its right while it holds text; touching the mark clears it.
public class EditTextDel extends EditText {
    private Drawable mDelMark;

    public EditTextDel(Context context, AttributeSet attrs) {
        super(context, attrs);
        int id = getResources().getIdentifier("yyg_img_del", "drawable", context.getPackageName());
        mDelMark = getResources().getDrawable(id);
        mDelMark.setBounds(0, 0, mDelMark.getIntrinsicWidth(), mDelMark.getIntrinsicHeight());
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateDelMark();
            }
        });
        updateDelMark();
    }

    private void updateDelMark() {
        Drawable[] drawables = getCompoundDrawables();
        setCompoundDrawables(drawables[0], drawables[1], length() > 0 ? mDelMark : null, drawables[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The hit zone runs from the mark's left edge to the view's edge. For example, with width
        // 300, right padding 10 and a 40-pixel mark, a lift at x 250 or more clears the text.
        // Checking slot 2 keeps an empty field from reacting.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
                && event.getX() >= getWidth() - getPaddingRight() - mDelMark.getBounds().width()) {
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }
}
