/*
 * A foreground service that mirrors the screen at half resolution into an ImageReader through a
 * MediaProjection and tries to decode each frame that arrives. On the first frame with a barcode,
 * it stores that frame as Base64 PNG text in shared preferences, broadcasts captured_screen_scan
 * and ends the capture. The start intent carries the projection's result code under code and its
 * data under data. Tapping or dismissing the notification sends exit_quick_setting, which
 * stopReceiver handles by tearing the capture down. releaseDisplay releases display, reader and
 * projection together; it is called on each new start, after a successful decode, on that
 * broadcast and in onDestroy.
 */
package com.velterix.qrcode;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Base64;
import android.util.DisplayMetrics;

import androidx.core.app.NotificationCompat;

import com.google.zxing.Result;
import com.velterix.qrcode.barcode.reader.scanner.R;

import app.history.ScanUtils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Objects;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ScreenCaptureService extends Service {
    /**
     * Re-entry guard for the image listener; reset on every start.
     */
    private boolean capturing;
    /**
     * The reader, display and projection are created together in onStartCommand and released
     * together by releaseDisplay.
     */
    private ImageReader imageReader;
    private VirtualDisplay virtualDisplay;
    private MediaProjection mediaProjection;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        releaseDisplay();
        // stopReceiver is registered only once a start intent has shown the notification.
        // Unregistering a receiver that was never registered throws IllegalArgumentException,
        // hence the catch.
        if (stopReceiver != null) {
            try {
                unregisterReceiver(stopReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        capturing = false;
        final MediaProjectionManager mpManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        // A null intent, as on a sticky restart, or a missing projection manager skips capture
        // setup but still returns START_STICKY.
        if (intent != null && mpManager != null) {
            // The notification goes first because on Q and later a projection may only be obtained
            // by a foreground service of the media-projection type.
            showForegroundNotification();

            // The result code defaults to -1 when the extra is missing. A missing data extra makes
            // requireNonNull throw.
            final int mResultCode = intent.getIntExtra("code", -1);
            final Intent mResultData = intent.getParcelableExtra("data");
            final DisplayMetrics metrics = getResources().getDisplayMetrics();
            final int density = metrics.densityDpi;
            final Point size = new Point();
            final double sampleRate = 0.5;

            // Halving both sides quarters the pixel count: a 1080 by 2400 screen is mirrored at
            // 540 by 1200, with the full density kept.
            size.x = (int) (metrics.widthPixels * sampleRate);
            size.y = (int) (metrics.heightPixels * sampleRate);
            // A capture from an earlier start is released before this one replaces it.
            releaseDisplay();
            mediaProjection = mpManager.getMediaProjection(mResultCode, Objects.requireNonNull(mResultData));

            // At most two frames can be held at once, and each must be closed before the reader
            // can deliver more.
            imageReader = ImageReader.newInstance(size.x, size.y, PixelFormat.RGBA_8888, 2);

            // A null handler delivers frames on the looper of the calling thread, which for
            // onStartCommand is the main thread.
            imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(final ImageReader imageReader) {
                    if (!capturing) {
                        capturing = true;
                        captureScreen();
                    }
                    capturing = false;
                }
            }, null);

            // AUTO_MIRROR fills the virtual display with the default display's contents, drawn
            // into the reader's surface.
            virtualDisplay = mediaProjection.createVirtualDisplay("Capturing Display", size.x, size.y,
                    density, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(),
                    null, null);

        }
        // START_STICKY lets the system recreate the service with a null intent, which the check
        // above handles.
        return Service.START_STICKY;
    }

    /**
     * Decodes the newest frame. On a hit it passes the frame to the app through shared preferences
     * and a broadcast, then ends the capture.
     */
    private void captureScreen() {

        // Capture runs only above API 21.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        if (imageReader == null || (!virtualDisplay.getSurface().isValid())
                || (!virtualDisplay.getDisplay().isValid())) {
            return;
        }

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        Image image;
        try {
            // Takes the newest frame and drops any older queued ones.
            image = imageReader.acquireLatestImage();
        } catch (UnsupportedOperationException ex) {
            ex.printStackTrace();
            return;
        }
        if (image == null) {
            return;
        }

        Bitmap bitmap = null;
        try {
            Image.Plane[] planes = image.getPlanes();

            if (planes[0].getBuffer() != null) {

                int width = image.getWidth();
                int height = image.getHeight();
                int pixelStride = planes[0].getPixelStride();
                int rowStride = planes[0].getRowStride();
                // Bytes left after the last pixel of each row: with width 540, pixel stride 4 and
                // row stride 2176, 2176 - 2160 = 16 bytes are skipped per row.
                int rowPadding = rowStride - pixelStride * width;

                // Create bitmap
                bitmap = Bitmap.createBitmap(
                        displayMetrics, width, height,
                        Bitmap.Config.ARGB_8888
                );

                // Write data into bitmap
                ByteBuffer buffer = planes[0].getBuffer();
                // Frames hold RGBA bytes, and each pixel is repacked into an ARGB int, so bytes 10
                // 20 30 FF (hex) become 0xFF102030.
                int offset = 0;
                for (int j = 0; j < height; j++) {
                    for (int i = 0; i < width; i++) {
                        int pixel = 0;
                        pixel |= (buffer.get(offset) & 0xff) << 16;     // R
                        pixel |= (buffer.get(offset + 1) & 0xff) << 8;  // G
                        pixel |= (buffer.get(offset + 2) & 0xff);       // B
                        pixel |= (buffer.get(offset + 3) & 0xff) << 24; // A
                        bitmap.setPixel(i, j, pixel);
                        offset += pixelStride;
                    }
                    // Skips the row padding so the next row starts at its first pixel.
                    offset += rowPadding;
                }
                Result qrResult = ScanUtils.decodeBitmap(bitmap);
                if (qrResult != null && qrResult.getText() != null) {
                    String encoded;
                    // Encode the bitmap and store it for the receiver of the broadcast
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // PNG ignores the quality value. The broadcast carries no data, so the frame
                    // reaches its receiver only through the string stored in these preferences.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    byte[] b = baos.toByteArray();
                    encoded = Base64.encodeToString(b, Base64.DEFAULT);

                    SharedPreferences pref = getSharedPreferences("temp_screen_capture_bitmap", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("KEY_SCREEN_CAPTURE_BITMAP", encoded);
                    editor.apply();

                    Intent sendIntent = new Intent();
                    sendIntent.setAction("captured_screen_scan");
                    getBaseContext().sendBroadcast(sendIntent);
                    // Removes the notification and ends the capture after the first successful
                    // decode.
                    stopForeground(true);
                    releaseDisplay();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every path once an image was acquired. The bitmap is freed and the image
            // closed so the reader can hand out later frames.
            if (bitmap != null) {
                bitmap.recycle();
            }
            image.close();
        }
    }

    /**
     * Does nothing without a display, so repeated calls are harmless. Otherwise it relies on the
     * reader and projection being set, since onStartCommand creates both before the display.
     */
    private void releaseDisplay() {

        if (virtualDisplay != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                virtualDisplay.release();
            }
            // The reader and the projection that fed the display go with it.
            imageReader.close();
            mediaProjection.stop();
            virtualDisplay = null;
            imageReader = null;
            mediaProjection = null;
        } else {
            return;
        }

    }

    /**
     * Builds the capture notification, starts the service in the foreground with id 110 and
     * registers stopReceiver for the notification's broadcast.
     */
    private void showForegroundNotification() {
        String CHANNEL_ID = "notification_channel_capture";

        // On O and later the channel set here is replaced below by notification_id, the channel
        // that is created with low importance.
        NotificationCompat.Builder notiBuild = new NotificationCompat.Builder(this, CHANNEL_ID);

        notiBuild.setTicker(getString(R.string.notification_capture_message));

        // If Lollipop, add Lollipop's Notification attributes here
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notiBuild.setSmallIcon(R.drawable.ic_notification_icon);
            notiBuild.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher));
        } else {
            notiBuild.setSmallIcon(R.drawable.ic_launcher);
        }

        notiBuild.setContentTitle(getString(R.string.app_name));
        notiBuild.setContentText(getString(R.string.notification_capture_message));
        notiBuild.setWhen(System.currentTimeMillis());
        Intent baseIntent = new Intent("exit_quick_setting");

        // Tapping and dismissing the notification both send exit_quick_setting.
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent for that broadcast.
        PendingIntent baseIntentPending = PendingIntent.getBroadcast(getApplicationContext(), 0, baseIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        notiBuild.setContentIntent(baseIntentPending);
        notiBuild.setDeleteIntent(baseIntentPending);
        notiBuild.setAutoCancel(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = "notification_id";
            notiBuild.setChannelId(id);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            String id = "notification_id";
            // The user-visible name of the channel.
            String name = "notification_name";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            mNotificationManager.createNotificationChannel(mChannel);
        }

        Notification notification = notiBuild.build();

        // Play the default sound
        notification.defaults = Notification.DEFAULT_SOUND;

        // Run as a foreground service
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On Q and later the foreground type declares media projection.
                startForeground(110, notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
            } else {
                startForeground(110, notification);
            }
        } else {
            startForeground(110, notification);
        }

        registerReceiver(stopReceiver, new IntentFilter("exit_quick_setting"));

    }

    /**
     * Ends the capture and removes the notification when exit_quick_setting arrives; the receiver
     * stays registered until onDestroy.
     */
    private BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            releaseDisplay();
            stopForeground(true);
        }
    };
}
