/*
 * Static helpers for an IMS settings screen that read SIM and ISIM data, query and write IMS
 * profiles and GCF settings through the com.sec.ims.settings content provider, and classify the
 * device's sales code. The class-wide mPhoneId selects the SIM slot: setCurrentPhoneId or
 * getNextPhoneId set it, and the profile, global-table and title-bar methods append it to their
 * URIs as a "simslot" fragment. mPhoneCount is cached lazily by isMultiSim or getNextPhoneId, and
 * hasIsim picks its source from it, so which of those ran first changes how ISIM presence is
 * detected.
 */
package com.samsung.advp.imssettings.utils;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.SemSystemProperties;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.sec.ims.ImsManager;
import com.sec.ims.extensions.Extensions;
import com.sec.ims.settings.ImsProfile;
import com.sec.ims.settings.ImsSettings;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class ImsSettingsUtility {
    private static String LOG_TAG = "ImsSettingsUtility";
    /**
     * Phone count cache; -1 means it has not been read yet, which hasIsim treats as single-SIM.
     */
    private static int mPhoneCount = -1;
    /**
     * Selected SIM slot, starting at 0; it is shared by every caller of this class.
     */
    private static int mPhoneId;

    public static String AUDIO_INFO_UPDATED = "com.samsung.ims.imsservice.handler.secims.audio_info";
    private static String mCodecName;
    private static String mBitRate;

    /**
     * Always reports VOLTE_RCS; nothing is read from the device.
     */
    public static FEATURE_STATE getCscFeatureState() {
        return FEATURE_STATE.VOLTE_RCS;
    }

    public enum FEATURE_STATE {
        NONE,
        VOLTE_ONLY,
        RCS_ONLY,
        VOLTE_RCS,
    }

    /**
     * Returns {operator, subscriber id, "1" or "0" for ISIM present}; index 2 is the flag that
     * hasIsim(Context, int) compares to "1".
     */
    public static String[] getSimData(Context context, int phoneId) {
        ITelephonyManager tm = TelephonyManagerWrapper.getInstance(context);
        int subId = getSubId(phoneId);
        return new String[]{ tm.getSimOperator(subId), tm.getSubscriberId(subId), hasIsim(context, tm, phoneId)?"1":"0" };
    }

    public static String getOmcCode(){
        // The persistent OMC sales code takes priority; the read-only CSC code is used only when
        // the OMC code is empty.
        String salesCode = SemSystemProperties.get("persist.omc.sales_code", "");
        if (TextUtils.isEmpty(salesCode))
        {
            Log.e(LOG_TAG, "OMC is empty");
            salesCode = SemSystemProperties.get("ro.csc.sales_code");
        }
        Log.e(LOG_TAG, "salesCode is loaded :"+salesCode);
        return salesCode;
    }

    public static boolean hasIsim(Context context, int phoneId) {
        return "1".equals(getSimData(context, phoneId)[2]);
    }

    /**
     * Uses the default-subscription ISIM getters, so phoneId and mPhoneId play no part in the
     * result.
     */
    public static boolean isIsimDataValid(Context context) {
        ITelephonyManager tm = TelephonyManagerWrapper.getInstance(context);
        String impi = tm.getIsimImpi();
        String[] impu = tm.getIsimImpu();
        String domain = tm.getIsimDomain();
        boolean sipImpu = false;
        // The IMPU array counts only if its first entry is non-empty; then any entry starting with
        // "sip" (which also matches "sips") is enough, so {"tel:x", "sip:y"} passes but {"",
        // "sip:y"} fails.
        if(impu != null && !TextUtils.isEmpty(impu[0])) {
            for(String s : impu) {
                if(!TextUtils.isEmpty(s) && s.startsWith("sip")) sipImpu = true;
            }
        }
        return !TextUtils.isEmpty(impi) && !TextUtils.isEmpty(domain) && sipImpu;
    }

    public static int getCurrentPhoneId() {
        return mPhoneId;
    }

    public static boolean isMultiSim(Context context) {
        // The count is read once and cached for both this method and getNextPhoneId.
        if(mPhoneCount < 0) {
            mPhoneCount = TelephonyManagerWrapper.getInstance(context).getPhoneCount();
        }
        return mPhoneCount > 1;
    }

    public static void setCurrentPhoneId(int phoneId) {
        mPhoneId = phoneId;
    }
    /**
     * A negative phoneId asks for the default profiles instead of a slot's; the returned list is a
     * fresh mutable copy, and it is empty when the manager returns null.
     */
    public static List<ImsProfile> queryImsProfile(int phoneId, ImsManager im){
        ImsProfile[] profiles;
        if(phoneId < 0) {
            profiles = im.getCurrentProfile();
        } else {
            profiles = im.getCurrentProfile(phoneId);
        }
        List<ImsProfile> profileList = new ArrayList<>();
        if (profiles != null) {
            profileList = new ArrayList<>(Arrays.asList(profiles));
        }
        return profileList;
    }

    /**
     * Cycles through slots round-robin: with 2 phones and mPhoneId 1, (1 + 1) % 2 gives 0. With a
     * count of 0 the id is left unchanged, which also avoids a modulo by zero.
     */
    public static synchronized int getNextPhoneId(Context context){
        if(mPhoneCount < 0){
            mPhoneCount = TelephonyManagerWrapper.getInstance(context).getPhoneCount();
        }
        if(mPhoneCount > 0) {
            mPhoneId = (mPhoneId + 1) % mPhoneCount;
        }
        return mPhoneId;
    }

    public static void setMnoNameTitleBar(Activity activity) {
        ActionBar actionBar = activity.getActionBar();
        Uri uri;
        ContentValues value;
        Cursor cr;

        if (actionBar == null) return;

        uri = ImsSettings.GlobalTable.CONTENT_URI;
        // A negative slot leaves the URI without a fragment, so the provider gets no slot
        // selector.
        if (mPhoneId >= 0) {
            uri = uri.buildUpon().fragment("simslot" + mPhoneId).build();
        }

        value = new ContentValues();
        cr = activity.getContentResolver().query(uri, new String[]{"mnoname"},
                null, null, null);
        if (cr == null) return;
        if(cr.getCount() == 0) {
            Log.d(LOG_TAG, "setTitleBar: Failed to get GlobalSettings");
            cr.close();
            return;
        }
        // Only the first row is copied; if the name is empty, the existing title stays.
        if (cr.moveToFirst()) {
            DatabaseUtils.cursorRowToContentValues(cr, value);
        }
        cr.close();
        String title = value.getAsString("mnoname");
        if(!TextUtils.isEmpty(title)) {
            actionBar.setTitle(title);
        }
    }

    /**
     * Strings, collections, maps and ContentValues are checked for emptiness; any other non-null
     * object counts as not empty. An array whose static type is Object lands here, not in the
     * array overload, and is never empty unless null.
     */
    public static boolean isNullOrEmpty(Object obj) {
        if(obj instanceof String) return TextUtils.isEmpty((String)obj);
        if(obj instanceof Collection) return ((Collection)obj).isEmpty();
        if(obj instanceof Map) return ((Map)obj).isEmpty();
        if(obj instanceof ContentValues) return (((ContentValues)obj).size() == 0);
        return obj == null;
    }

    public static boolean isNullOrEmpty(Object[] obj) {
        return(obj == null || obj.length == 0);
    }

    /**
     * Assumes the cursor is already positioned on a row that has a "profile" column, whose string
     * is parsed by the ImsProfile constructor.
     */
    public static ImsProfile getImsProfileFromRow(Context context, Cursor cr) {
        return new ImsProfile(cr.getString(cr.getColumnIndex("profile")));
    }

    public static ImsProfile getProfile(Context context, int pid) {
        ImsProfile p = null;
        Uri uri;
        Cursor cr;

        // Unlike setMnoNameTitleBar, this always adds the slot fragment, even for a negative
        // mPhoneId.
        Log.d(LOG_TAG, "getProfile: id " + pid + ", simSlot " + mPhoneId);

        uri = Uri.parse("content://com.sec.ims.settings/profile/" + pid);
        uri = uri.buildUpon().fragment("simslot" + Integer.toString(mPhoneId)).build();
        cr = context.getContentResolver().query(uri, null, null, null, null);
        // Returns null when the query yields no cursor or no rows; the "found" log only means a
        // cursor came back.
        if (cr != null) {
            Log.d(LOG_TAG, "getProfile: found ");
            if (cr.moveToFirst()) {
                p = getImsProfileFromRow(context, cr);
            }
            cr.close();
        }
        return p;
    }

    /**
     * Returns the provider's count of updated rows; the target is chosen by profile id and the
     * current slot.
     */
    public static int updateProfile(Context context, ImsProfile profile) {
        Uri uri;
        uri = Uri.parse("content://com.sec.ims.settings/profile/" + profile.getId());
        uri = uri.buildUpon().fragment("simslot" + mPhoneId).build();
        return context.getContentResolver().update(uri, profile.getAsContentValues(), null, null);
    }

    public static Uri addProfile(Context context, ImsProfile profile) {
        Uri uri;
        uri = Uri.parse("content://com.sec.ims.settings/profile");
        uri = uri.buildUpon().fragment("simslot" + mPhoneId).build();
        return context.getContentResolver().insert(uri, profile.getAsContentValues());
    }

    /**
     * The old manager is disconnected before the new one connects. The caller must replace its
     * reference with the return value, because the old one is no longer connected.
     */
    public static ImsManager switchImsManager(Context context, ImsManager imsManager, ImsManager.ConnectionListener listener, int phoneId) {
        if (imsManager != null) {
            imsManager.disconnectService();
        }

        Log.d(LOG_TAG, "switchImsManager... phoneId " + phoneId);
        ImsManager im = new ImsManager(context, listener, phoneId);
        im.connectService();
        return im;
    }

    public static int getSubId(int phoneId) {
        int subId = -1;
        // Only the first subscription id on the slot is used; -1 is returned when there is none.
        int[] subIds = Extensions.SubscriptionManager.getSubId(phoneId);
        if(subIds != null && subIds.length > 0) {
            subId = subIds[0];
        }
        return subId;
    }

    public static boolean hasIsim(Context context, ITelephonyManager tm, int phoneId) {
        boolean hasIsim = false;
        // With the count uncached (-1) or below 2, the default-SIM check ignores phoneId.
        // Otherwise the per-slot "ril.hasisim" property is read, and anything other than "1" means
        // no ISIM.
        if(mPhoneCount < 2) {
            hasIsim = tm.hasIsim();
            Log.d(LOG_TAG, "hasIsim: ["+hasIsim+"]");
        } else {
            hasIsim = "1".equals(getTelephonyProperty(context, "ril.hasisim", phoneId, "0"));
            Log.d(LOG_TAG, "hasIsim: ["+hasIsim+"]");
        }
        return hasIsim;
    }

    public static String getTelephonyProperty(Context context, String key, int phoneId, String defaultVal) {
        String value = "";
        try {
            // Looks the method up on TelephonyManager and invokes it on the wrapper instance,
            // which must be a TelephonyManager for the call to succeed. On any caught exception
            // the result is "", not defaultVal.
            Method m = TelephonyManager.class.getMethod("getTelephonyProperty", int.class, String.class, String.class);
            value = (String) m.invoke(TelephonyManagerWrapper.getInstance(context), phoneId, key, defaultVal);
        } catch (NoSuchMethodException e) {
            Log.e(LOG_TAG, "NoSuchMethodException getIsimImpuInternal");
        } catch (IllegalArgumentException e) {
            Log.e(LOG_TAG, "IllegalArgumentException getIsimImpuInternal");
        } catch (IllegalAccessException e) {
            Log.e(LOG_TAG, "IllegalAccessException getIsimImpuInternal");
        } catch (InvocationTargetException e) {
            Log.e(LOG_TAG, "InvocationTargetException getIsimImpuInternal");
        }
        Log.d(LOG_TAG, "getTelephonyProperty: value ["+value+"]");
        return value;
    }

   /*
    * Get the initial Radio Access Technology of the registration for GCF.
    * @return the initial registration RATs
    */
    public static List<String> getGcfInitialRegistrationRat(Context context) {
        Uri uri;
        Cursor cursor = null;
        String rat = "";

        // The setting is stored as one comma-separated string in the "rat" column.
        uri = Uri.parse("content://com.sec.ims.settings/gcfinitrat");

        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if((cursor != null) && (cursor.moveToFirst())) {
                rat = cursor.getString(cursor.getColumnIndex("rat"));
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "failed to get getGcfInitialRegistrationRat");
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        // The list is fixed-size, which is why the add and remove helpers copy it into an
        // ArrayList.
        return Arrays.asList(TextUtils.split(rat, ","));
    }

    /*
     * Get whether Sim Mobility is enabled.
     * @return a boolean value true means Sim Mobility enabled
     */
    public static boolean getSimMobilityStatus(Context context) {
        Uri uri = Uri.parse("content://com.sec.ims.settings/simmobility");

        // Try-with-resources closes the cursor. Exceptions from the query are not caught here,
        // unlike in getGcfInitialRegistrationRat.
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // Only column 0 is read; parseBoolean gives true only for "true" in any letter
                // case, so null or other text means disabled.
                boolean isEnabled = Boolean.parseBoolean(cursor.getString(0));
                Log.d(LOG_TAG, "get SimMobility : " + isEnabled);
                return isEnabled;
            }
        }
        return false;
    }

    public static void setGcfInitialRegistrationRat(Context context, String rat) {
        Uri uri = Uri.parse("content://com.sec.ims.settings/gcfinitrat");
        ContentValues value = new ContentValues();
        value.put("rat", rat);
        // Overwrites the whole list with the given string; no selection is applied.
        context.getContentResolver().update(uri, value, null, null);
    }

    /**
     * Read, append, write back: "A,B" plus "C" becomes "A,B,C". Duplicates are not checked, so
     * adding "A" again stores "A,B,A".
     */
    public static void addGcfInitialRegistrationRat(Context context, String rat) {
        List<String> rats = new ArrayList<String>(getGcfInitialRegistrationRat(context));
        rats.add(rat);
        setGcfInitialRegistrationRat(context, TextUtils.join(",", rats));
    }

    public static void removeGcfInitialRegistrationRat(Context context, String rat) {
        List<String> rats = new ArrayList<String>(getGcfInitialRegistrationRat(context));
        // Removes only the first matching entry; an absent value rewrites the list unchanged.
        rats.remove(rat);
        setGcfInitialRegistrationRat(context, TextUtils.join(",", rats));
    }

    public static boolean isKor() {
        String omcCode = getOmcCode();
        // Matches fixed Korean sales codes, plus any code with the "K0" prefix.
        return ("SKT".equals(omcCode) || "SKC".equals(omcCode) ||
            "KTT".equals(omcCode) || "KTC".equals(omcCode) ||
            "LGT".equals(omcCode) || "LUC".equals(omcCode) ||
            "KOO".equals(omcCode) || omcCode.startsWith("K0"));
    }

    public static boolean isChn() {
        String omcCode = getOmcCode();
        return ("CHM".equals(omcCode) || "CBK".equals(omcCode) || "CHC".equals(omcCode));
    }

    /**
     * Kept in static fields shared by all callers; both getters return null until this is first
     * called.
     */
    public static void setAudioInfo(String codec, String bitRate) {
        mCodecName = codec;
        mBitRate = bitRate;
    }

    public static String getCodecName() {
        return mCodecName;
    }

    public static String getBitRate() {
        return mBitRate;
    }
}
