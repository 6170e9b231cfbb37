package com.lorrarex.pandora.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * The photo in the editor; while editable, a drag moves it inside its frame.
 */
public class BrowseView extends ImageView {

    private boolean isEditable = false;
    private float lastX;
    private float lastY;

    public BrowseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEditable(boolean editable) {
        isEditable = editable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEditable) {
            // When not editable, drags get plain ImageView handling and do not move the photo.
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Adds the movement since the last point. A down at 5,5 and a move to 35,25 give a
                // translation of 30,20.
                setTranslationX(getTranslationX() + event.getX() - lastX);
                setTranslationY(getTranslationY() + event.getY() - lastY);
                // fall through: the move's point is the start of the next one
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
        }
        // Every event is consumed while editable, so the moves that follow a down keep arriving.
        return true;
    }
}
