package com.example.decode.shakereport.presentation.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;

import com.example.decode.shakereport.R;

import timber.log.Timber;

public class CustomRadioButton extends RadioButton {

    Context context;
    AttributeSet attrs;

    public CustomRadioButton(Context context) {
        super(context);
    }

    /**
     * Only this constructor, the one used when inflating from XML, reads colorRadio and recolours
     * the background. The other two keep the drawable as declared.
     */
    public CustomRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.attrs = attrs;
        init();
    }

    public CustomRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void init() {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomRadioButton, 0, 0);
        // If colorRadio is not set, this falls back to 0, a fully transparent colour.
        int colorRadio = a.getColor(R.styleable.CustomRadioButton_colorRadio, 0);
        a.recycle();
        changeRadioButtonColor(this, colorRadio);
    }

    private void changeRadioButtonColor(View radioButton, int color) {

        Timber.d("changeRadioButtonColor");

        // The background must be a StateListDrawable. Its first child must be a LayerDrawable
        // holding ovalOuter and ovalInner, and its second must be a GradientDrawable. Any other
        // structure throws ClassCastException here or below.
        // mutate() gives this button its own copy of the drawable and its items, so the recolouring
        // does not reach other buttons sharing the resource. Stroke widths are in pixels.
        StateListDrawable states = (StateListDrawable) radioButton.getBackground().mutate();
        DrawableContainer.DrawableContainerState slstate = (DrawableContainer.DrawableContainerState) states.getConstantState();

        Drawable[] drawableItems = slstate.getChildren();

        // First state item: checked layers (outer ring and inner dot)
        LayerDrawable selectDrawableLayers = (LayerDrawable) drawableItems[0].mutate();
        GradientDrawable selectDrawableOuter = (GradientDrawable) selectDrawableLayers.findDrawableByLayerId(R.id.ovalOuter)
                .getCurrent();
        selectDrawableOuter.setStroke(10, color);

        GradientDrawable selectDrawableInnerCircle = (GradientDrawable) selectDrawableLayers.findDrawableByLayerId(R.id.ovalInner)
                .getCurrent();
        selectDrawableInnerCircle.setColor(color);

        // Second state item: unchecked ring
        GradientDrawable selectDrawableStroke = (GradientDrawable)drawableItems[1];
        selectDrawableStroke.setStroke(10, color);
    }
}
