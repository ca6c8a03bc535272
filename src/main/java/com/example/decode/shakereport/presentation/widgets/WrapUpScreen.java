/*
 * Holds a two-field form for a task name and a task description and hands out their current text
 * as strings. It also has the same show, hide and visibility-check helpers as the markup panel, so
 * a host can switch between the two.
 */
package com.example.decode.shakereport.presentation.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.example.decode.shakereport.R;

import timber.log.Timber;

public class WrapUpScreen extends FrameLayout {

    private EditText taskName;
    private EditText taskDescription;

    public WrapUpScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.wrap_up_screen, this);
        init();
    }

    private void init() {
        taskName = findViewById(R.id.taskName);
        taskDescription = findViewById(R.id.taskDescription);
    }

    /**
     * Each call reads the field's text again, so it returns whatever is typed at that moment, or
     * an empty string if the field is blank.
     */
    public String getTaskName(){
        Timber.d("getTaskName: " + taskName.getText().toString());
        return taskName.getText().toString();
    }

    public String getTaskDescription(){
        Timber.d("getTaskDescription: " + taskDescription.getText().toString());
        return taskDescription.getText().toString();
    }

    public void hideLayout() {
        this.setVisibility(GONE);
    }

    public void showLayout() {
        this.setVisibility(VISIBLE);
    }

    /**
     * Only VISIBLE counts as shown; a view set to INVISIBLE or GONE returns false.
     */
    public boolean isVisible() {
        return this.getVisibility() == VISIBLE;
    }
}
