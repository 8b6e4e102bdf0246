/*
 * Adds a fake capability entry for a typed number through the CapabilityManager and then reads it
 * back. onCreate loads the layout and attaches a connection listener that keeps mConnected in step
 * with the capability service. addFakeCapability takes the clicked View, as a layout click handler
 * does. It requires that connection, checks that the number starts with "+", and adds the entry
 * with the feature checkbox state. It then waits briefly and queries the number's capabilities,
 * reporting failures and success with toasts.
 */
package com.samsung.advp.imssettings;

import android.app.Activity;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.sec.ims.options.Capabilities;
import com.sec.ims.options.CapabilityManager;
import com.sec.ims.options.CapabilityRefreshType;
import com.sec.ims.util.ImsUri;

import java.util.ArrayList;
import java.util.List;

public class FakeCapability extends Activity {

    public static final String LOG_TAG = FakeCapability.class.getSimpleName();
    private CapabilityManager mManager = null;
    /**
     * False until onConnected fires. While it is false, addFakeCapability only shows a retry
     * toast.
     */
    private boolean mConnected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fake_capability);

        CapabilityManager.ConnectionListener capabilityConnectionListener = new CapabilityManager.ConnectionListener() {
            @Override
            public void onConnected() {
                Log.d(LOG_TAG, "onConnected: " + "CapabilityService connected");
                mConnected = true;
            }

            @Override
            public void onDisconnected() {
                Log.d(LOG_TAG, "onDisconnected: " + "CapabilityService disconnected");
                mConnected = false;
            }
        };

        mManager = new CapabilityManager(getApplicationContext());
        if (mManager != null) {
            mManager.setConnectionListener(capabilityConnectionListener);
        }
    }

    public void addFakeCapability(View view) {
        Log.d(LOG_TAG, "addFakeCapability()");
        if (mManager != null && mConnected) {
            EditText editNumber = findViewById(R.id.editURI);
            String number = editNumber.getText().toString();

            // "+100" passes and becomes "tel:+100". "100" or an empty field is rejected before any
            // service call.
            if (number == null || number.isEmpty() || !number.startsWith("+")) {
                Toast.makeText(getApplicationContext(), "Invalid number. Number should start with +.", Toast.LENGTH_LONG).show();
                return;
            }

            CheckBox checkFeature = findViewById(R.id.checkBoxFeature);

            List<ImsUri> uriList = new ArrayList<ImsUri>();
            uriList.add(ImsUri.parse("tel:" + number));

            try {
                // The checkbox state is passed as the boolean flag for the fake entry.
                mManager.addFakeCapabilityInfo(uriList, checkFeature.isChecked());
                // The field is cleared only when the add call does not throw. A failed add stops
                // here, so an earlier entry for the number is not reported as added.
                editNumber.setText("");
            } catch (RemoteException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "Add fake feature failed.", Toast.LENGTH_LONG).show();
                return;
            }

            // Sleep briefly before querying the new capability
            try {
                // A 300 ms pause on the calling thread between the add and the read. An interrupt
                // is only printed, and the read still runs.
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            try {
                // The refresh type is passed as its enum ordinal.
                Capabilities capabilities = mManager.getCapabilitiesByNumber(number, CapabilityRefreshType.ONLY_IF_NOT_FRESH.ordinal());
                // A null result ends silently, with no toast.
                if (capabilities != null) {
                    Log.d(LOG_TAG, "Capabilities: " + capabilities.toString());
                    Log.d(LOG_TAG, "Capabilities: feature - " + Capabilities.dumpFeature(capabilities.getFeature()));
                    Toast.makeText(getApplicationContext(), "Successfully added.", Toast.LENGTH_LONG).show();
                }
            } catch (NullPointerException e) {
                Log.e(LOG_TAG, "Add fake feature failed.");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(getApplicationContext(), "Not connected to CapabilityService, yet. Try again.", Toast.LENGTH_LONG).show();
        }
    }
}
