/*
 * Shows a non-cancelable, two-step bug report dialog. In the first step the user marks a
 * screenshot by drawing on an InkView layered over it, in one of three colours. In the second step
 * the user enters a task name and description. Next and the arrow-back button switch between the
 * steps by toggling view visibility. Back and send both close the dialog after notifying the
 * ShakeDialogListener. On send, FileUtils.snapDrawedOnImage gets imageFile and the ink bitmap
 * before the listener receives the text and that file, so callers must call setImageFile before
 * the user sends.
 */
package com.example.decode.shakereport.presentation;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.example.decode.shakereport.R;
import com.example.decode.shakereport.presentation.widgets.CustomRadioButton;
import com.example.decode.shakereport.starter.ShakeStarter;
import com.example.decode.shakereport.util.DimensionsUtils;
import com.example.decode.shakereport.util.FileUtils;
import com.simplify.ink.InkView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import timber.log.Timber;

public class ShakeDialog extends Dialog {

    /**
     * May be null; every use below checks it first, and the dialog still dismisses without it.
     */
    private ShakeDialogListener shakeDialogListener;

    private LinearLayout taskInfoLayout;
    private RadioGroup radioGroup;
    private CustomRadioButton black;
    private CustomRadioButton red;
    private CustomRadioButton gray;
    private EditText taskName;
    private EditText taskDescription;
    private InkView inkView;
    private TextView back;
    private TextView reset;
    private TextView wrapUp;
    private TextView next;
    private TextView send;
    private ImageView arrowBack;
    /**
     * Only assigned through setImageFile; nothing in onCreate sets it, so send passes whatever the
     * caller supplied.
     */
    private File imageFile;
    private ImageView screenShotImage;
    /**
     * Written only by the private snapDrawedOnImage, where it holds the 1000 by 1000 composite.
     */
    private Bitmap drawnBitmap;

    public ShakeDialog(Context context, ShakeDialogListener shakeDialogListener) {
        super(context);
        this.shakeDialogListener = shakeDialogListener;
    }

    public ShakeDialog(Context context, int theme, ShakeDialogListener shakeDialogListener) {
        super(context, theme);
        this.shakeDialogListener = shakeDialogListener;
    }

    public ShakeDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener, ShakeDialogListener shakeDialogListener) {
        super(context, cancelable, cancelListener);
        this.shakeDialogListener = shakeDialogListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_shake);
        // With cancelling disabled, neither a system back press nor an outside tap closes the
        // dialog. The only ways out are the back and send buttons, and each one notifies the
        // listener.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        inkView = findViewById(R.id.ink);
        screenShotImage = findViewById(R.id.screenShotImage);
        taskInfoLayout = findViewById(R.id.taskInfoLayout);
        radioGroup = findViewById(R.id.radioGroup);
        black = findViewById(R.id.black);
        // Each colour button changes the InkView colour directly on click; the radio group itself
        // only tracks which button is checked.
        black.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Timber.d("black");
                inkView.setColor(getContext().getResources().getColor(android.R.color.black));
            }
        });
        red = findViewById(R.id.red);
        red.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Timber.d("red");
                inkView.setColor(getContext().getResources().getColor(android.R.color.holo_red_dark));
            }
        });
        gray = findViewById(R.id.gray);
        gray.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Timber.d("gray");
                inkView.setColor(getContext().getResources().getColor(android.R.color.darker_gray));
            }
        });
        // Only logs the checked id; colour changes come from the per-button click listeners above.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                Timber.d("checkedId: " + checkedId);
            }
        });
        taskName = findViewById(R.id.taskName);
        taskDescription = findViewById(R.id.taskDescription);
        back = findViewById(R.id.back);
        reset = findViewById(R.id.reset);
        wrapUp = findViewById(R.id.wrapUp);
        send = findViewById(R.id.send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Timber.d("send");
                Timber.d("shakeDialogListener != null: " + (shakeDialogListener != null));
                if (shakeDialogListener != null) {
                    //Save image
                    FileUtils.snapDrawedOnImage(imageFile, inkView.getBitmap(), 1000, 1000);
                    shakeDialogListener.send(taskName.getText().toString(), taskDescription.getText().toString(), imageFile);
                }

                // Dismisses whether or not a listener exists.
                dismiss();
            }
        });
        next = findViewById(R.id.next);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSecondScreen();
                Timber.d("next");
            }
        });
        arrowBack = findViewById(R.id.arrowBack);
        arrowBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFirstScreen();
                Timber.d("arrowBack");
            }
        });
        // Red is the starting colour until a colour button is clicked. Stroke width varies between
        // 1.5 and 6.0.
        inkView.setColor(getContext().getResources().getColor(android.R.color.holo_red_dark));
        inkView.setMinStrokeWidth(1.5f);
        inkView.setMaxStrokeWidth(6.0f);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Timber.d("back");
                if (shakeDialogListener != null) {
                    // Back reports cancel instead of send, so nothing is saved to imageFile on
                    // this path.
                    shakeDialogListener.cancel();
                }

                dismiss();
            }
        });
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Timber.d("reset");
                clearImage();
            }
        });

        // Runs last because it needs both screenShotImage and inkView already looked up.
        openScreenshot();

    }

    /**
     * Mirrors showFirstScreen exactly: each of the eight views set here is given the opposite
     * visibility there, and wrapUp's text changes too. A view added to one method must be added to
     * the other.
     */
    private void showSecondScreen() {
        inkView.setVisibility(View.GONE);
        screenShotImage.setVisibility(View.GONE);
        taskInfoLayout.setVisibility(View.VISIBLE);

        back.setVisibility(View.GONE);
        next.setVisibility(View.GONE);
        wrapUp.setText("Wrap up");
        reset.setVisibility(View.GONE);
        send.setVisibility(View.VISIBLE);
        arrowBack.setVisibility(View.VISIBLE);
    }

    private void showFirstScreen() {
        inkView.setVisibility(View.VISIBLE);
        screenShotImage.setVisibility(View.VISIBLE);
        taskInfoLayout.setVisibility(View.GONE);

        back.setVisibility(View.VISIBLE);
        next.setVisibility(View.VISIBLE);
        wrapUp.setText("First, mark the bug");
        reset.setVisibility(View.VISIBLE);
        send.setVisibility(View.GONE);
        arrowBack.setVisibility(View.GONE);
    }

    /**
     * Loads the screenshot from ShakeStarter.getDirectoryPath(), not from imageFile, into the
     * image view behind the ink layer.
     */
    private void openScreenshot() {
        Timber.d("openScreenshot");
        Timber.d("imageFile: " + imageFile);
        Timber.d("ShakeStarter.getDirectoryPath(): " + ShakeStarter.getDirectoryPath());
        // BitmapFactory.decodeFile returns null when the path cannot be decoded.
        Bitmap myBitmap = BitmapFactory.decodeFile(ShakeStarter.getDirectoryPath());
        BitmapDrawable background = new BitmapDrawable(getContext().getResources(), myBitmap);
        screenShotImage.setImageDrawable(background);

        ViewTreeObserver vto = screenShotImage.getViewTreeObserver();
        // Width and height are zero until layout has run, so the InkView is resized to the image
        // view only once the global layout pass has finished.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Timber.d("after global screenShotImage.getWidth(): " + screenShotImage.getMeasuredWidth());
                Timber.d("after global screenShotImage.getHeight(): " + screenShotImage.getMeasuredHeight());
                DimensionsUtils.setDimensions(inkView, screenShotImage.getWidth(), screenShotImage.getHeight());
                // removeOnGlobalLayoutListener only exists from API 16 (Jelly Bean), so older
                // devices use the deprecated name. Removing the listener makes the resize run once
                // rather than on every later layout pass.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    screenShotImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    screenShotImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    /**
     * Builds a 1000 by 1000 ARGB composite from the image stored in imageFile with the ink drawn
     * on top, and overwrites imageFile with it as PNG. If the file is missing or cannot be
     * decoded, nothing is written.
     */
    private void snapDrawedOnImage() {
        drawnBitmap = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(drawnBitmap);
        Bitmap imageBitmap = null;
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        FileInputStream in;
        try {
            in = new FileInputStream(imageFile);
            imageBitmap = BitmapFactory.decodeStream(in, null, bitmapOptions);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        if (imageBitmap != null) {
            Bitmap inkBitmap = inkView.getBitmap();
            // The ink layer is first scaled to the photo's own size, with filtering off, so
            // nearest-neighbour sampling is used. Both layers are then drawn into the same bounds,
            // which keeps strokes aligned with the photo.
            inkBitmap = Bitmap.createScaledBitmap(inkBitmap, imageBitmap.getWidth(), imageBitmap.getHeight(), false);

            Drawable imageDrawable = new BitmapDrawable(imageBitmap);
            Drawable inkViewDrawable = new BitmapDrawable(inkBitmap);

            // Both drawables are stretched to the full 1000 by 1000 canvas whatever their aspect
            // ratio. For example, a 1080 by 1920 image is scaled by about 0.93 horizontally and
            // 0.52 vertically.
            imageDrawable.setBounds(0, 0, 1000, 1000);
            inkViewDrawable.setBounds(0, 0, 1000, 1000);


            imageDrawable.draw(canvas);
            // Drawing order matters: the ink goes on after the image so the marks stay visible on
            // top.
            inkViewDrawable.draw(canvas);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 0 has no effect on the output.
            drawnBitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
            byte[] bitmapdata = bos.toByteArray();

            try {
                // Replaces the original screenshot file with the composite.
                FileOutputStream fos = new FileOutputStream(imageFile);
                fos.write(bitmapdata);
                fos.flush();
                fos.close();
            } catch (Exception e) {
                Timber.d("Exception: " + e.toString());
            }
        }
    }

    private void clearImage() {
        // Only the ink strokes are cleared; the screenshot lives in a separate ImageView and is
        // unaffected.
        inkView.clear();
    }

    public File getImageFile() {
        return imageFile;
    }

    /**
     * Must be called before the user presses send, since send saves into and hands over this file.
     */
    public void setImageFile(File imageFile) {
        this.imageFile = imageFile;
    }

    /**
     * send receives the two text fields and the file after the snapshot step; cancel is called
     * only from the back button.
     */
    public interface ShakeDialogListener {
        void send(String taskName, String taskDescription, File imageFile);

        void cancel();
    }
}
