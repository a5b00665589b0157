package com.lorvenia.phonewatermark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class WatermarkServiceTest {

    @After
    public void clearStatics() {
        WatermarkService.floatingView = null;
        WatermarkService.windowManager = null;
    }

    private ServiceController<WatermarkService> start() {
        ServiceController<WatermarkService> controller = Robolectric.buildService(WatermarkService.class,
                new Intent().putExtra("extra", "start")).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void startDrawsTextOverlayAndPostsNotification() {
        WatermarkService service = start().get();

        View view = WatermarkService.floatingView;
        assertTrue(view.isAttachedToWindow());
        assertEquals("watermark", ((TextView) view.findViewById(R.id.watermark_text)).getText().toString());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Watermark Running", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void rotateViewSavesAngleAndSwapsMeasuredSize() {
        ServiceController<WatermarkService> controller = start();
        WatermarkService.MyBinder binder = (WatermarkService.MyBinder) controller.get().onBind(new Intent());
        View container = WatermarkService.floatingView.findViewById(R.id.rotate_container);
        int width = container.getMeasuredWidth();
        int height = container.getMeasuredHeight();
        assertTrue(width > height);

        binder.getService().rotateView(90);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(90, controller.get().sharedPreferences.getInt("rotateAngle", 0));
        assertEquals(height, container.getMeasuredWidth());
        assertEquals(width, container.getMeasuredHeight());

        binder.getService().setWatermarkGravity();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(height, WatermarkService.floatingView.getMeasuredWidth());
    }
}
