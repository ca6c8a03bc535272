/*
 * Shows a screenshot with a drawing surface stacked over it so the user can mark it up. Strokes
 * start red and can be switched to black or gray, and the reset view clears them. openScreenshot
 * decodes the image file and waits for the next layout pass. That pass sizes both views to the
 * image view's height times the bitmap's aspect ratio and records the resulting height and width.
 * saveScreenShot hands the ink bitmap and those recorded sizes to FileUtils.snapDrawedOnImage, so
 * it should run only after openScreenshot's layout pass. Before that pass, both sizes are still 0.
 */
package com.example.decode.shakereport.presentation.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.example.decode.shakereport.R;
import com.example.decode.shakereport.util.FileUtils;
import com.simplify.ink.InkView;

import java.io.File;

import timber.log.Timber;

public class BugMarkScreen extends FrameLayout {

    private CustomRadioButton black;
    private CustomRadioButton red;
    private CustomRadioButton gray;
    private InkView inkView;
    private TextView reset;
    private ImageView screenShotImage;
    private RadioGroup radioGroup;
    /**
     * Written only inside the layout listener in openScreenshot and read by saveScreenShot; both
     * stay 0 until that listener has run.
     */
    private int height;
    private int width;

    public BugMarkScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
        // inflate attaches the layout's children to this view, which must happen before init so
        // its findViewById calls find them.
        inflate(context, R.layout.bug_mark_screen, this);
        init();
    }

    private void init() {
        reset = findViewById(R.id.reset);
        // Clearing removes only the ink strokes; the screenshot bitmap underneath stays in place.
        reset.setOnClickListener(v -> clearImage());
        inkView = findViewById(R.id.ink);
        // Red is the starting colour until one of the colour buttons is clicked, and strokes vary
        // in width between the min and max set below.
        inkView.setColor(getContext().getResources().getColor(android.R.color.holo_red_dark));
        inkView.setMinStrokeWidth(1.5f);
        inkView.setMaxStrokeWidth(6f);
        screenShotImage = findViewById(R.id.screenShotImage);

        radioGroup = findViewById(R.id.radioGroup);
        // This listener only logs the change; the actual colour switching is done by the click
        // listeners on each button below.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            Timber.d("checkedId: " + checkedId);
        });

        black = findViewById(R.id.black);
        black.setOnClickListener(v -> {
            // On API 23 and up the colour comes from ContextCompat.getColor, and older versions
            // fall back to Resources.getColor.
            inkView.setColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                ContextCompat.getColor(getContext(), R.color.black) :
                getContext().getResources().getColor(android.R.color.black));
        });
        red = findViewById(R.id.red);
        red.setOnClickListener(v -> {
            inkView.setColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                ContextCompat.getColor(getContext(), android.R.color.holo_red_dark) :
                getContext().getResources().getColor(android.R.color.holo_red_dark));
        });
        gray = findViewById(R.id.gray);
        gray.setOnClickListener(v -> {
            inkView.setColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                ContextCompat.getColor(getContext(), android.R.color.darker_gray) :
                getContext().getResources().getColor(android.R.color.darker_gray));
        });

    }

    private void clearImage() {
        inkView.clear();
    }

    /**
     * The argument is decoded directly as an image file with BitmapFactory.decodeFile.
     */
    public void openScreenshot(String directoryPath) {
        Timber.d("openScreenshot");
        final float aspect;
            Bitmap myBitmap = BitmapFactory.decodeFile(directoryPath);
            new BitmapDrawable(getContext().getResources(), myBitmap);
            float bitmapHeight = myBitmap.getHeight();
            float bitmapWidth = myBitmap.getWidth();
            Timber.d("screenShotImage.getWidth(): " + screenShotImage.getWidth());
            Timber.d("screenShotImage.getHeight(): " + screenShotImage.getHeight());

            Timber.d("myBitmap.getHeight() " + myBitmap.getHeight());
            Timber.d("myBitmap.getWidth() " + myBitmap.getWidth());

            // The aspect is width over height; for example, a 1080x1920 bitmap gives 0.5625.
            aspect = bitmapWidth / bitmapHeight;
            // Sizing waits for a global layout pass because the image view's height is not known
            // until it has been laid out.
            ViewTreeObserver vto = screenShotImage.getViewTreeObserver();

            // Once the image view has a height, size both views to the bitmap's aspect ratio
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // With an image view height of 1600 and aspect 0.5625, both views become
                    // 900x1600, so the ink strokes line up with the displayed screenshot.
                    setDimensions(inkView, (int) (screenShotImage.getHeight() * aspect), screenShotImage.getHeight());
                    setDimensions(screenShotImage, (int) (screenShotImage.getHeight() * aspect), screenShotImage.getHeight());
                    screenShotImage.setImageBitmap(myBitmap);
                    // These recorded sizes are the ones saveScreenShot later passes on with the
                    // ink bitmap.
                    height = screenShotImage.getHeight();
                    width = (int) (screenShotImage.getHeight() * aspect);
                    // The listener removes itself after its first run, since the setLayoutParams
                    // calls above trigger further layout passes; before Jelly Bean the removal
                    // method has the older name.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        screenShotImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        screenShotImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });
    }

    public void saveScreenShot(File imgFile) {
        // Height is passed before width, matching the order snapDrawedOnImage is called with here.
        FileUtils.snapDrawedOnImage(imgFile, inkView.getBitmap(), height, width);
    }

    /**
     * The view must already have layout params, which it gets from being inflated into a parent;
     * the new size takes effect on the next layout.
     */
    private void setDimensions(View view, int width, int height) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        view.setLayoutParams(layoutParams);
    }

    public void hideLayout() {
        this.setVisibility(GONE);
    }

    public void showLayout() {
        this.setVisibility(VISIBLE);
    }

    /**
     * Both GONE and INVISIBLE count as not visible here.
     */
    public boolean isVisible() {
        return this.getVisibility() == VISIBLE;
    }
}
