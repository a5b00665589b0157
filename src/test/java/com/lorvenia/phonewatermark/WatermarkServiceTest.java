/*
 * Robolectric tests drive WatermarkService through a ServiceController with start or stop intents,
 * after writing its settings to the app's shared preferences. They then inspect the overlay
 * through the static floatingView and its window layout params. Each test idles the main looper
 * after any step that makes the service change the overlay, so posted work has run before the
 * checks. The touch helpers build real MotionEvents and send them to the overlay's root,
 * exercising the drag and pinch handling end to end.
 */
package com.lorvenia.phonewatermark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WatermarkServiceTest {

    /**
     * The statics outlive one test, so they are reset to keep a later test from seeing a view left
     * over from an earlier one.
     */
    @After
    public void clearStatics() {
        WatermarkService.floatingView = null;
        WatermarkService.windowManager = null;
    }

    /**
     * The file name must match the one the service reads; callers use commit(), which writes
     * synchronously, so the service sees the values at once.
     */
    private static SharedPreferences.Editor prefs() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.lorvenia.phonewatermark", Context.MODE_PRIVATE).edit();
    }

    /**
     * Runs the tasks queued on the main thread, such as redraws the service posted.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Creates the service and sends one start command with startId 1; the controller is returned
     * so a test can send more commands or destroy the service.
     */
    private ServiceController<WatermarkService> start() {
        ServiceController<WatermarkService> controller = Robolectric.buildService(WatermarkService.class,
                new Intent().putExtra("extra", "start")).create().startCommand(0, 1);
        idle();
        return controller;
    }

    /**
     * The view was added through WindowManager, so its params can be cast to
     * WindowManager.LayoutParams.
     */
    private static WindowManager.LayoutParams windowParams() {
        return (WindowManager.LayoutParams) WatermarkService.floatingView.getLayoutParams();
    }

    private static TextView text() {
        return WatermarkService.floatingView.findViewById(R.id.watermark_text);
    }

    private static ImageView image() {
        return WatermarkService.floatingView.findViewById(R.id.watermark_image);
    }

    /**
     * Writes a blank 40x20 PNG to the cache and returns its file URI as a string, the form stored
     * under watermarkUri; every call overwrites the same file.
     */
    private static String savePng() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "mark.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file).toString();
    }

    /** Sends one touch event to the overlay, with each finger at (x, 100). */
    private static void touch(int action, float... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids equal their index, so each finger keeps the same id across the events of
            // one gesture.
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 100;
        }
        long now = SystemClock.uptimeMillis();
        // Down and event times are both now; meta state, button state, device, edge flags, source
        // and flags are 0, and the x and y precision are 1.
        MotionEvent event = MotionEvent.obtain(now, now, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        WatermarkService.floatingView.dispatchTouchEvent(event);
        event.recycle();
        idle();
    }

    /** Two fingers go down 300 px apart and spread to 400, then 500 px. */
    private static void pinchOut() {
        touch(MotionEvent.ACTION_DOWN, 100);
        // The pointer index 1 is packed into the action bits, marking the second finger as the one
        // going down.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 400);
        touch(MotionEvent.ACTION_MOVE, 50, 450);
        touch(MotionEvent.ACTION_MOVE, 0, 500);
    }

    @Test
    public void startDrawsTextOverlayAndPostsNotification() {
        // No settings are stored, so the text shows the default "watermark".
        WatermarkService service = start().get();

        View view = WatermarkService.floatingView;
        assertTrue(view.isAttachedToWindow());
        assertEquals("watermark", text().getText().toString());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Watermark Running", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNotNull(notification.getSmallIcon());
    }

    @Test
    public void startAgainOrStickyRestartReplacesTheOverlay() {
        ServiceController<WatermarkService> controller = start();
        View first = WatermarkService.floatingView;

        // A second start on the same service, with startId 2, must detach the first overlay and
        // attach a new one rather than stack them.
        controller.withIntent(new Intent().putExtra("extra", "start")).startCommand(0, 2);
        idle();
        View second = WatermarkService.floatingView;
        assertFalse(first.isAttachedToWindow());
        assertTrue(second.isAttachedToWindow());

        // A null intent is what the system passes when it restarts a sticky service, and it must
        // still rebuild the overlay.
        controller.get().onStartCommand(null, 0, 3);
        idle();
        assertFalse(second.isAttachedToWindow());
        assertTrue(WatermarkService.floatingView.isAttachedToWindow());
    }

    @Test
    public void stopEndsServiceAndDestroyRemovesOverlay() {
        ServiceController<WatermarkService> controller = start();
        View view = WatermarkService.floatingView;

        controller.withIntent(new Intent().putExtra("extra", "stop")).startCommand(0, 2);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());

        controller.destroy();
        idle();
        assertFalse(view.isAttachedToWindow());
        // Calling removeView again after destroy already removed the overlay must not throw.
        WatermarkService.removeView();

        // A start intent with no extra makes the service stop itself.
        ServiceController<WatermarkService> noExtra = Robolectric.buildService(WatermarkService.class, new Intent())
                .create().startCommand(0, 1);
        assertTrue(shadowOf(noExtra.get()).isStoppedBySelf());
    }

    @Test
    public void textLookComesFromPreferences() {
        prefs().putString("watermarkText", "Mine").putInt("watermarkColor", 0xFF102030)
                .putFloat("watermarkTextSize", 30).putFloat("opacity", 0.5f)
                .putInt("verticalGravity", Gravity.TOP).putInt("horizontalGravity", Gravity.END)
                .putInt("xPosition", 12).putInt("yPosition", 34).commit();
        WatermarkService service = start().get();

        TextView text = text();
        assertEquals("Mine", text.getText().toString());
        assertEquals(0xFF102030, text.getCurrentTextColor());
        // The size is stored in sp, so the expected pixel value is worked out with the same
        // display metrics the TextView uses.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 30, text.getResources().getDisplayMetrics());
        assertEquals(px, text.getTextSize(), 0.01);
        assertEquals(0.5f, WatermarkService.floatingView.getAlpha(), 0.001);
        // Vertical and horizontal gravity are stored apart and combined into one window gravity; x
        // and y are offsets from that corner.
        assertEquals(Gravity.TOP | Gravity.END, windowParams().gravity);
        assertEquals(12, windowParams().x);
        assertEquals(34, windowParams().y);

        // An unknown style name such as "fancy" falls back to a normal typeface; setWatermarkView
        // reapplies the preferences to the view that is already shown.
        String[] styles = {"bold", "italic", "bold_italic", "fancy"};
        int[] expected = {Typeface.BOLD, Typeface.ITALIC, Typeface.BOLD_ITALIC, Typeface.NORMAL};
        for (int i = 0; i < styles.length; i++) {
            prefs().putString("textStyle", styles[i]).commit();
            service.setWatermarkView(WatermarkService.floatingView);
            assertEquals(styles[i], expected[i], text.getTypeface().getStyle());
        }
    }

    @Test
    public void imageTypeShowsSavedImage() throws Exception {
        prefs().putString("watermarkType", "image").putString("watermarkUri", savePng()).commit();
        start();

        assertEquals(View.GONE, text().getVisibility());
        assertEquals(View.VISIBLE, image().getVisibility());
        // 40 is the width savePng wrote, showing the image was loaded from the saved URI.
        assertEquals(40, image().getDrawable().getIntrinsicWidth());
    }

    @Test
    public void missingImageOrTypeShowsToast() {
        // Image type without a saved URI shows a toast instead of the image.
        prefs().putString("watermarkType", "image").commit();
        WatermarkService service = start().get();
        assertEquals("Cannot add image please select again!", ShadowToast.getTextOfLatestToast());

        // A type that is neither text nor image shows a different toast.
        prefs().putString("watermarkType", "video").commit();
        service.setWatermarkView(WatermarkService.floatingView);
        assertEquals("Error: No watermark found!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void touchableSettingPassesTouchesThroughOrNot() {
        ServiceController<WatermarkService> controller = start();
        // By default the window has FLAG_NOT_TOUCHABLE, so touches reach the apps below; once
        // isTouchable is set, setWatermarkGravity rebuilds the params without it.
        assertTrue((windowParams().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);

        prefs().putBoolean("isTouchable", true).commit();
        controller.get().setWatermarkGravity();
        assertEquals(0, windowParams().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    @Test
    public void dragMovesWindowOnlyWithFreeMove() {
        prefs().putBoolean("isTouchable", true).putBoolean("freeMove", true).commit();
        // The service's own preferences handle is used to read back what the gesture saved.
        SharedPreferences saved = start().get().sharedPreferences;

        touch(MotionEvent.ACTION_DOWN, 100);
        touch(MotionEvent.ACTION_MOVE, 130);
        // The finger moved 30 px right from 100 to 130, so x goes from 0 to 30 and is saved; y
        // stays 0 because every touch is at y 100.
        assertEquals(30, windowParams().x);
        assertEquals(30, saved.getInt("xPosition", 0));
        assertEquals(0, saved.getInt("yPosition", -1));

        // freeMove is read while touches arrive, so turning it off without a restart stops a 100
        // px drag from moving the window.
        prefs().putBoolean("freeMove", false).commit();
        touch(MotionEvent.ACTION_DOWN, 100);
        touch(MotionEvent.ACTION_MOVE, 200);
        assertEquals(30, windowParams().x);
    }

    @Test
    public void pinchGrowsSavedTextSizeAndImage() throws Exception {
        prefs().putBoolean("isTouchable", true).putBoolean("freeResize", true)
                .putFloat("watermarkTextSize", 40).commit();
        ServiceController<WatermarkService> controller = start();
        SharedPreferences saved = controller.get().sharedPreferences;

        pinchOut();
        // One pinch that spreads the fingers from 300 to 500 px raises the saved size from 40 to
        // 41.
        assertEquals(41, saved.getFloat("watermarkTextSize", 0), 0.001);

        prefs().putString("watermarkType", "image").putString("watermarkUri", savePng())
                .putInt("watermarkImageViewWidth", 200).putInt("watermarkImageViewHeight", 100).commit();
        // The redraw reads the new type, so the next pinch reaches an image overlay.
        controller.get().setWatermarkGravity();
        idle();
        pinchOut();
        assertEquals(250, saved.getInt("watermarkImageViewWidth", 0));
        // 200x100 becomes 250x125, a factor of 1.25 on both sides, so the aspect ratio is kept.
        assertEquals(125, saved.getInt("watermarkImageViewHeight", 0));

        controller.get().setWatermarkGravity();
        idle();
        // The redraw builds the image view from the saved width.
        assertEquals(250, image().getWidth());
    }

    @Test
    public void setWatermarkGravityRedrawsAtNewGravity() {
        ServiceController<WatermarkService> controller = start();
        View old = WatermarkService.floatingView;
        // onBind returns a MyBinder whose service is used the way a bound client would use it.
        WatermarkService.MyBinder binder = (WatermarkService.MyBinder) controller.get().onBind(new Intent());

        prefs().putInt("verticalGravity", Gravity.CENTER_VERTICAL).putInt("horizontalGravity", Gravity.CENTER_HORIZONTAL).commit();
        binder.getService().setWatermarkGravity();
        idle();

        assertFalse(old.isAttachedToWindow());
        // CENTER_VERTICAL combined with CENTER_HORIZONTAL equals CENTER.
        assertEquals(Gravity.CENTER, windowParams().gravity);
    }

    @Test
    public void rotateViewSavesAngleAndSwapsMeasuredSize() {
        ServiceController<WatermarkService> controller = start();
        WatermarkService.MyBinder binder = (WatermarkService.MyBinder) controller.get().onBind(new Intent());
        View container = WatermarkService.floatingView.findViewById(R.id.rotate_container);
        int width = container.getMeasuredWidth();
        int height = container.getMeasuredHeight();
        // The default text is wider than it is tall; without that, a swap of width and height
        // could not be seen.
        assertTrue(width > height);

        // Rotating by 90 degrees saves the angle and re-measures the container, whose bounding box
        // then has width and height swapped.
        binder.getService().rotateView(90);
        idle();

        assertEquals(90, controller.get().sharedPreferences.getInt("rotateAngle", 0));
        assertEquals(height, container.getMeasuredWidth());
        assertEquals(width, container.getMeasuredHeight());

        binder.getService().setWatermarkGravity();
        idle();
        // The rebuilt overlay reads the saved angle, so its root measures as wide as the turned
        // container.
        assertEquals(height, WatermarkService.floatingView.getMeasuredWidth());
    }
}
