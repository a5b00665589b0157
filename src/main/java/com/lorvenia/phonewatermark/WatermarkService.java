/*
 * Shows a floating watermark over other apps and keeps its settings in a private SharedPreferences
 * store that onCreate opens. onStartCommand with extra "start" removes any current overlay and
 * draws a new one; from API 26 on it also becomes a foreground service, and any other extra stops
 * it. drawWatermark chooses the window type and touch flags, inflates the layout, fills it through
 * setWatermarkView and adds it. It then attaches a touch listener that drags the view and
 * pinch-scales it, writing the new position and size back to preferences. The window manager and
 * view are static so removeView works without an instance, and bound clients reach rotateView and
 * setWatermarkGravity through MyBinder.
 */
package com.lorvenia.phonewatermark;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import pl.droidsonroids.gif.GifImageView;

public class WatermarkService extends Service {
    private static final String TAG = "WatermarkService";
    /**
     * Static so the static removeView can reach them; drawWatermark assigns both, and removeView
     * clears only the view.
     */
    public static WindowManager windowManager;
    public static View floatingView;
    /**
     * Params of the last window added, assigned only after addView succeeds.
     */
    WindowManager.LayoutParams windowParams;
    private final IBinder mBinder = new MyBinder();
    /**
     * Editor created once in onCreate and shared by the drag, scaling and rotation code; each
     * write is followed by apply, which saves asynchronously.
     */
    SharedPreferences.Editor spEditor;
    int horizontalGravity;
    int verticalGravity;
    int overlay = 0;
    SharedPreferences sharedPreferences;
    float watermarkTextSize;
    /**
     * Window flags built by setTouchableFlag; drawWatermark calls it before building the params
     * that read this field.
     */
    int flag_p;
    int diognal;

    /**
     * Hands out the same MyBinder each time, through which clients get this service instance.
     */
    public IBinder onBind(Intent intent) {
        Log.v(TAG, "in onBind");
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.v(TAG, "in onRebind");
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.v(TAG, "in onUnbind");
        // Returning true makes the system call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Every drawing, dragging and scaling path reads or writes through these, so they must
        // exist before onStartCommand or any bound call runs.
        sharedPreferences = getSharedPreferences("com.lorvenia.phonewatermark", Context.MODE_PRIVATE);
        spEditor = sharedPreferences.edit();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as a START_STICKY restart delivers, draws the watermark again.
        String input = intent == null ? "start" : intent.getStringExtra("extra");

        // Any value other than "start", or none, stops the service.
        if ("start".equals(input)) {
            // Removing first keeps a repeated "start" from stacking a second overlay window on top
            // of the first.
            removeView();
            drawWatermark();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String CHANNEL_ID = "Persistent Service";
                String CHANNEL_NAME = "Persistent Service Notification";
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Creating a channel with an ID that already exists does not add a second channel,
                // so repeating this on each start is allowed.
                manager.createNotificationChannel(channel);
                Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_logo_transparent)
                        .setContentTitle("Watermark Running")
                        .setContentText("")
                        .build();
                // Below API 26 no notification is posted and the service runs without foreground
                // status.
                startForeground(1, notification);
            }
        } else {
            Log.e(TAG, "onStartCommand: Service should stop now");
            // stopForeground(true) also removes the notification; stopSelf(startId) stops the
            // service only if startId is the latest start request.
            stopForeground(true);
            stopSelf(startId);
            stopSelfResult(startId);

        }
        // START_STICKY asks the system to recreate the service after it is killed, delivering a
        // null intent, which is handled above.
        return START_STICKY;
    }


    public void drawWatermark() {
        boolean overlayOn = sharedPreferences.getBoolean("O_ON", false);
        verticalGravity = sharedPreferences.getInt("verticalGravity", Gravity.BOTTOM);
        horizontalGravity = sharedPreferences.getInt("horizontalGravity", Gravity.START);
        Log.e(TAG, "drawWatermark: " + verticalGravity + "_" + horizontalGravity);

        // Below API 26 the type depends on the "O_ON" preference; from API 26 on, only
        // TYPE_APPLICATION_OVERLAY is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) { // if API version is older than 26
            if (overlayOn) {
                // if user is using draw on top of overlay
                overlay = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;

            } else {
                //if not using draw on top of overlay
                overlay = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
            }
        } else {  // API version is 26 or newer
            overlay = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }

        // Must run before the params are built, since flag_p becomes the window flags.
        boolean touchable = sharedPreferences.getBoolean("isTouchable", false);
        setTouchableFlag(touchable);

        floatingView = View.inflate(getApplicationContext(), R.layout.watermark_layout, null);

        TextView watermarkText = floatingView.findViewById(R.id.watermark_text);
        GifImageView watermarkImage = floatingView.findViewById(R.id.watermark_image);

        // Width and height saved by scaleImage, or wrap content when nothing has been saved yet.
        int width = sharedPreferences.getInt("watermarkImageViewWidth", ViewGroup.LayoutParams.WRAP_CONTENT);
        int height = sharedPreferences.getInt("watermarkImageViewHeight", ViewGroup.LayoutParams.WRAP_CONTENT);
        watermarkImage.setLayoutParams(new RelativeLayout.LayoutParams(width, height));

        // Pinch scaling counts from this field, so it starts from the saved size.
        watermarkTextSize = sharedPreferences.getFloat("watermarkTextSize", 24);
        watermarkText.setTextSize(watermarkTextSize);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                overlay,
                flag_p,
                PixelFormat.TRANSLUCENT);
        // The two saved axis gravities are combined, and x and y are offsets from the edges that
        // gravity selects.
        params.gravity = horizontalGravity | verticalGravity;
        params.x = sharedPreferences.getInt("xPosition", 0);
        params.y = sharedPreferences.getInt("yPosition", 0);
        floatingView.setAlpha(sharedPreferences.getFloat("opacity", 1));
        // The view is filled with text or image before it is added, so its first layout already
        // has the right size.
        setWatermarkView(floatingView);

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.addView(floatingView, params);

        RotateLayout rotateLayout = floatingView.findViewById(R.id.rotate_container);
        // The saved rotation is applied only after the view is attached to the window.
        rotateLayout.setAngle(sharedPreferences.getInt("rotateAngle", 0));
        windowParams = params;

        ScaleGestureDetector scaleDetector = new ScaleGestureDetector(this, new PinchZoomListener());
        // The listener holds the local params, so moves update the same object that was passed to
        // addView.
        floatingView.setOnTouchListener(new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Pinch events reach the detector before the freeMove check, so resizing still
                // works when moving is off; in that case the event is not consumed.
                if (sharedPreferences.getBoolean("freeResize", false)) {
                    scaleDetector.onTouchEvent(event);
                }
                if (!sharedPreferences.getBoolean("freeMove", false)) {
                    return false;
                }
                switch (event.getAction()) {
                    // Raw screen coordinates are used because the window itself moves during the
                    // drag, which would shift view-relative coordinates.
                    case MotionEvent.ACTION_DOWN:
                        // get initial view x,y and touch point x,y
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        return true;
                    case MotionEvent.ACTION_UP:
                        v.performClick();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Example: down at raw (100, 200) with params at (10, 30), then a move to
                        // (130, 190), gives differences 30 and -10, so the new position is (40,
                        // 20).
                        int differenceX = Math.round(event.getRawX() - initialTouchX);
                        int differenceY = Math.round(event.getRawY() - initialTouchY);

                        //Calculate new position of window
                        int X = initialX + differenceX;
                        int Y = initialY + differenceY;

                        // The position is saved on every move event, so the next drawWatermark
                        // restores the last dragged spot.
                        spEditor.putInt("xPosition", X);
                        spEditor.putInt("yPosition", Y);
                        spEditor.apply();

                        //update the layout with new X & Y coordinate
                        params.x = X;
                        params.y = Y;
                        windowManager.updateViewLayout(floatingView, params);
                        return true;
                }
                return false;
            }
        });
    }

    public static void removeView() {
        // Both fields are static, so this works from outside the service, but it removes whichever
        // view was drawn last; it then forgets that view, so a second call does nothing.
        if (floatingView != null && windowManager != null) {
            windowManager.removeView(floatingView);
            floatingView = null;
        }
    }

    public void setWatermarkView(View floatView) {
        // Only "image" and "text" are handled; any other stored value only shows an error toast.
        String watermarkType = sharedPreferences.getString("watermarkType", "text");
        ImageView waterMarkImage = floatView.findViewById(R.id.watermark_image);
        TextView watermarkText = floatView.findViewById(R.id.watermark_text);

        if (watermarkType.equals("image")) {
            String stringURI = sharedPreferences.getString("watermarkUri", "nothing");
            // "nothing" is the default that marks no saved URI; in that case the views keep the
            // visibility they were inflated with.
            if (!stringURI.equals("nothing")) {
                Uri uri = Uri.parse(stringURI);
                Log.e("TAG", "drawWatermark: " + uri);
                watermarkText.setVisibility(View.GONE);
                waterMarkImage.setVisibility(View.VISIBLE);
                waterMarkImage.setImageURI(uri);
            } else {
                Toast.makeText(getApplicationContext(), "Cannot add image please select again!", Toast.LENGTH_SHORT).show();
            }

        } else if (watermarkType.equals("text")) {
            // Clearing the drawable releases any image left from an earlier image-type draw.
            waterMarkImage.setImageDrawable(null);
            waterMarkImage.setVisibility(View.GONE);
            watermarkText.setVisibility(View.VISIBLE);

            String text = sharedPreferences.getString("watermarkText", "watermark");
            // The default colour is an opaque ARGB value.
            int textColor = sharedPreferences.getInt("watermarkColor", 0XFFE2B780);
            watermarkText.setText(text);
            watermarkText.setTextColor(textColor);
            watermarkText.setTypeface(getTypefaceStyle(sharedPreferences.getString("textStyle", "normal")));

        } else {
            Toast.makeText(getApplicationContext(), "Error: No watermark found!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the static field, which is null after removeView until the next draw.
     */
    public View getFloatingView() {
        return floatingView;
    }

    @Override
    public void onDestroy() {
        // Removing the view here keeps the overlay window from outliving the service.
        removeView();
        Log.e(TAG, "onDestroy: called on unbind");
        super.onDestroy();
    }

    /**
     * Any unrecognised style string falls through to the normal typeface.
     */
    private Typeface getTypefaceStyle(String style) {
        switch (style) {
            case "italic":
                return Typeface.defaultFromStyle(Typeface.ITALIC);
            case "bold":
                return Typeface.defaultFromStyle(Typeface.BOLD);
            case "bold_italic":
                return Typeface.defaultFromStyle(Typeface.BOLD_ITALIC);
            case "normal":
            default:
                return Typeface.defaultFromStyle(Typeface.NORMAL);
        }
    }

    /**
     * drawWatermark reads gravity and every other setting from preferences, so callers must save
     * new values before calling this.
     */
    public void setWatermarkGravity() {
        removeView();
        drawWatermark();
    }

    /**
     * Only the non-touchable branch adds FLAG_NOT_TOUCHABLE and FLAG_NOT_TOUCH_MODAL; without them
     * the overlay receives the touches that dragging and pinching need. From API 28 on, both
     * branches add FLAG_ALLOW_LOCK_WHILE_SCREEN_ON.
     */
    public void setTouchableFlag(boolean isTouchable) {
        if (isTouchable) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                flag_p = WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
            else
                flag_p = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                flag_p = WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
            else
                flag_p = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
        }
    }

    public class MyBinder extends Binder {
        /**
         * Package-private, so only classes in this package can get the service through the binder.
         */
        WatermarkService getService() {
            return WatermarkService.this;
        }
    }


    public class PinchZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The factor is the ratio of the current finger span to the span at the previous
            // event, so it is above 1 while the fingers spread apart.
            float scaleFactor = detector.getScaleFactor();

            // The type is read again on each event, so a change saved mid-gesture takes effect
            // immediately.
            String watermarkType = sharedPreferences.getString("watermarkType", "text");
            if (watermarkType.equals("image")) {
                scaleImage(scaleFactor);
            } else if (watermarkType.equals("text")) {
                scaleText(scaleFactor);
            }
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Returning true lets the detector go on to deliver onScale events for this gesture.
            return true;
        }
    }

    /**
     * Reads the static floatingView, so it may only run while a watermark is drawn.
     */
    private void scaleText(float scaleFactor) {
        TextView watermarkText = floatingView.findViewById(R.id.watermark_text);
        if (scaleFactor > 1) {
            // Each scale event changes the size by exactly 1, whatever the factor; a factor of 1.0
            // leaves it. The size has no lower bound here.
            watermarkTextSize = watermarkTextSize + 1;
        } else if (scaleFactor < 1) {
            watermarkTextSize = watermarkTextSize - 1;
        }
        watermarkText.setTextSize(watermarkTextSize);
        spEditor.putFloat("watermarkTextSize", watermarkTextSize);
        spEditor.apply();
    }

    private void scaleImage(float scaleFactor) {
        GifImageView watermarkImage = floatingView.findViewById(R.id.watermark_image);
        // Scales the current measured size, so factors compound over a gesture; for example,
        // 200x100 with a factor of 1.1 becomes 220x110, and fractions are truncated by the int
        // cast.
        int width = (int) (watermarkImage.getWidth() * scaleFactor);
        int height = (int) (watermarkImage.getHeight() * scaleFactor);
        watermarkImage.setLayoutParams(new RelativeLayout.LayoutParams(width, height));

        spEditor.putInt("watermarkImageViewWidth", width);
        spEditor.putInt("watermarkImageViewHeight", height);
        spEditor.apply();
    }

    /**
     * Needs a drawn floatingView; the angle is saved so the next drawWatermark restores it.
     */
    public void rotateView(int angle) {
        RotateLayout rotateLayout = floatingView.findViewById(R.id.rotate_container);
        rotateLayout.setAngle(angle);
        spEditor.putInt("rotateAngle", angle);
        spEditor.apply();
    }
}
