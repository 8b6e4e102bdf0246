/*
 * Shows the current call's audio codec and bit rate in a small draggable window drawn over other
 * apps. onCreate inflates the layout, adds it to the window manager and fills it from the values
 * stored in ImsSettingsUtility. It also registers a receiver for AUDIO_INFO_UPDATED broadcasts,
 * which stores the new values there and refreshes the text. The close icon stops the service and
 * unchecks the selector screen's static widget switch. onDestroy removes the window and
 * unregisters the receiver.
 */
package com.samsung.advp.imssettings;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.samsung.advp.imssettings.utils.ImsSettingsUtility;

public class AudioCodecWidgetService extends Service {
    private final String LOG_TAG = AudioCodecWidgetService.class.getSimpleName();

    private View mFloatingView;
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mParams;
    private intentReceiver mReceiver;
    private TextView mResultView;

    /**
     * Reads the last stored codec name and bit rate. If both are null it shows a placeholder;
     * otherwise EVS and 13200, for example, give EVS   13200 bit. It does nothing until the view
     * exists.
     */
    private void setInfoForWidget() {
        if (mResultView != null) {
            String audio_codec_name = ImsSettingsUtility.getCodecName();
            String audio_bit_rate = ImsSettingsUtility.getBitRate();

            if(audio_codec_name == null && audio_bit_rate == null) {
                mResultView.setText("Audio Codec Info");
            } else {
                mResultView.setText(audio_codec_name + "   " + audio_bit_rate + " bit");
            }
        }
    }

    @SuppressLint("ResourceType")
    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(LOG_TAG, "onCreate");

        mFloatingView = LayoutInflater.from(this).inflate(R.xml.audio_codec_widget, null);

        // Sized to its content and not focusable, so key input and focus stay with the app
        // underneath; translucent pixels allow a see-through background.
        mParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        mResultView = mFloatingView.findViewById(R.id.widget_info);

        mWindowManager.addView(mFloatingView, mParams);

        setInfoForWidget();

        // Registered on the application context and only once; onDestroy unregisters it and clears
        // the field.
        if(mReceiver == null){
            mReceiver = new intentReceiver();
            getApplicationContext().registerReceiver(mReceiver, mReceiver.getIntentFilter());
        }

        mFloatingView.findViewById(R.id.close_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                stopSelf();
                // Unchecks the switch so the selector screen matches the stopped service.
                AudioCodecSelector.AudioCodecFragment.mCodecWidgetPref.setChecked(false);
            }
        });

        // Drag the floating widget around the screen
        mResultView.setOnTouchListener(new View.OnTouchListener() {
            int X_Axis, Y_Axis;
            float TouchX, TouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    // Remembers the window's origin and the raw touch point at the press.
                    case MotionEvent.ACTION_DOWN:
                        X_Axis = mParams.x;
                        Y_Axis = mParams.y;

                        TouchX = event.getRawX();
                        TouchY = event.getRawY();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // The new position is the starting origin plus the finger's travel: a
                        // window at 100,200, pressed at 50,60 and moved to 80,90 goes to 130,230.
                        mParams.x = X_Axis + (int)(event.getRawX() - TouchX);
                        mParams.y = Y_Axis + (int)(event.getRawY() - TouchY);

                        mWindowManager.updateViewLayout(mFloatingView, mParams);
                        // fall through
                    case MotionEvent.ACTION_UP:
                        return true;
                }
                // Other actions are left to the view.
                return false;
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(LOG_TAG, "onDestroy");
        // Removes the overlay so the window does not outlive the service.
        if(mFloatingView != null) {
            mWindowManager.removeView(mFloatingView);
        }
        if(mReceiver != null) {
            getApplicationContext().unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; the service runs only through startService.
        return null;
    }

    private class intentReceiver extends BroadcastReceiver {
        private IntentFilter mIntentFilter = null;

        public intentReceiver() {
            mIntentFilter = new IntentFilter();
            mIntentFilter.addAction(ImsSettingsUtility.AUDIO_INFO_UPDATED);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (ImsSettingsUtility.AUDIO_INFO_UPDATED.equals(intent.getAction())) {
                // An end-of-call broadcast clears the stored info and shows a dash placeholder
                // instead of reading CODEC_NAME and BIT_RATE.
                if(intent.getBooleanExtra("IS_ENDCALL", false) == true) {
                    ImsSettingsUtility.setAudioInfo(null, null);

                    if (mResultView != null) {
                        mResultView.setText("Audio Codec Info : -");
                        ImsSettingsUtility.setAudioInfo(null, null);
                    }
                    return;
                }

                String codec_name = intent.getStringExtra("CODEC_NAME");
                String bit_rate = intent.getStringExtra("BIT_RATE");

                // Stored before the refresh because setInfoForWidget reads the values back from
                // ImsSettingsUtility; they also remain for the next onCreate.
                ImsSettingsUtility.setAudioInfo(codec_name, bit_rate);

                setInfoForWidget();
            }
        }

        public IntentFilter getIntentFilter() {
            return mIntentFilter;
        }
    }
}
