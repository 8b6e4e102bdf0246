/*
 * Stand-in for the IMS framework's profile: a profile is a JSON object whose members are named as
 * the editor's preference keys. "network" maps each enabled network to its services.
 */
package com.sec.ims.settings;

import android.content.ContentValues;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ImsProfile {
    private static final Map<String, Integer> NETWORKS = new LinkedHashMap<>();
    private static final String[] VOLTE_SERVICES = {
            "mmtel", "mmtel-video", "smsip", "ss", "cdpn", "mmtel-call-composer"};
    private static final String[] RCS_SERVICES = {
            "options", "presence", "im", "ft", "ft_http", "slm", "is", "vs", "euc", "xdm", "gls",
            "profile", "cab", "ec", "chatbot-communication"};

    static {
        NETWORKS.put("lte", TelephonyManager.NETWORK_TYPE_LTE);
        NETWORKS.put("nr", TelephonyManager.NETWORK_TYPE_NR);
        NETWORKS.put("wifi", TelephonyManager.NETWORK_TYPE_IWLAN);
        NETWORKS.put("umts", TelephonyManager.NETWORK_TYPE_UMTS);
    }

    private final JsonObject mJson;

    public ImsProfile(String json) {
        mJson = JsonParser.parseString(json).getAsJsonObject();
        if (!mJson.has("network")) {
            mJson.add("network", new JsonObject());
        }
    }

    public static Set<String> getAllNetworkNameSet() {
        return new LinkedHashSet<>(NETWORKS.keySet());
    }

    public static int getNetworkType(String name) {
        Integer type = NETWORKS.get(name);
        return type == null ? TelephonyManager.NETWORK_TYPE_UNKNOWN : type;
    }

    public static String getNetworkName(int type) {
        for (Map.Entry<String, Integer> e : NETWORKS.entrySet()) {
            if (e.getValue() == type) {
                return e.getKey();
            }
        }
        return "unknown";
    }

    public static String[] getVoLteServiceList() {
        return VOLTE_SERVICES.clone();
    }

    public static String[] getRcsServiceList() {
        return RCS_SERVICES.clone();
    }

    public void put(String key, Object value) {
        if (value == null) {
            mJson.add(key, null);
        } else if (value instanceof Number) {
            mJson.addProperty(key, (Number) value);
        } else if (value instanceof Boolean) {
            mJson.addProperty(key, (Boolean) value);
        } else if (value instanceof Collection) {
            JsonArray array = new JsonArray();
            for (Object o : (Collection<?>) value) {
                array.add(String.valueOf(o));
            }
            mJson.add(key, array);
        } else {
            mJson.addProperty(key, value.toString());
        }
    }

    private String getString(String key) {
        JsonElement e = mJson.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private int getInt(String key) {
        JsonElement e = mJson.get(key);
        if (e == null || e.isJsonNull()) {
            return 0;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        return p.isBoolean() ? (p.getAsBoolean() ? 1 : 0) : p.getAsInt();
    }

    private List<String> getList(String key) {
        List<String> list = new ArrayList<>();
        JsonElement e = mJson.get(key);
        if (e != null && e.isJsonArray()) {
            for (JsonElement item : e.getAsJsonArray()) {
                list.add(item.getAsString());
            }
        }
        return list;
    }

    public int getId() { return getInt("id"); }
    /** The slot the settings provider served this profile from. */
    public int getPhoneId() { return getInt("phone_id"); }
    public String getName() { return getString("name"); }
    public String getMnoName() { return getString("mnoname"); }
    public String getPdn() { return getString("pdn"); }
    public String getImpi() { return getString("impi"); }
    public String getDomain() { return getString("domain"); }
    public List<String> getImpuList() { return getList("impu"); }
    public List<String> getPcscfList() { return getList("pcscf"); }
    public String getAudioCodec() {
        String codec = getString("audio_codec");
        return codec == null ? "" : codec;
    }
    public int getEnableEvsCodec() { return getInt("enable_evs_codec"); }
    public String getEvsBandwidthSend() { return getString("evs_bandwidth_send"); }
    public String getEvsBandwidthReceive() { return getString("evs_bandwidth_receive"); }
    public int getTimer1() { return getInt("sip_timer_1"); }
    public int getTimer2() { return getInt("sip_timer_2"); }
    public int getTimer4() { return getInt("sip_timer_4"); }
    public int getTimerE() { return getInt("sip_timer_e"); }
    public int getTimerF() { return getInt("sip_timer_f"); }

    public void enable(int enabled) { put("enabled", enabled); }
    public void setName(String v) { put("name", v); }
    public void setImpi(String v) { put("impi", v); }
    public void setDomain(String v) { put("domain", v); }
    public void setPdn(String v) { put("pdn", v); }
    public void setImpuList(String v) { put("impu", splitList(v)); }
    public void setPcscfList(List<String> v) { put("pcscf", v); }
    public void setPriority(int v) { put("priority", v); }
    public void setAuthName(String v) { put("authname", v); }
    public void setPassword(String v) { put("password", v); }
    public void setPcscfPreference(int v) { put("pcscf_pref", v); }
    public void setSipPort(int v) { put("sip_port", v); }
    public void setTransport(int v) { put("transport", v); }
    public void setRegistrationAlgorithm(String v) { put("regi_algo", v); }
    public void setTimer1(int v) { put("sip_timer_1", v); }
    public void setTimer2(int v) { put("sip_timer_2", v); }
    public void setTimer4(int v) { put("sip_timer_4", v); }
    public void setTimerE(int v) { put("sip_timer_e", v); }
    public void setTimerF(int v) { put("sip_timer_f", v); }
    public void setIpSpecEnabled(boolean v) { put("ipsec", v); }
    public void setSaClientPort(int v) { put("secure_client_port", v); }
    public void setSaServerPort(int v) { put("secure_server_port", v); }
    public void setEncAlgorithm(String v) { put("enc_algo", v); }
    public void setAuthAlgorithm(String v) { put("auth_algo", v); }
    public void setEmergencySupport(boolean v) { put("emergency_support", v); }
    public void setRPort(int v) { put("rport", v); }
    public void setRegEnabled(boolean v) { put("reg_enabled", v); }
    public void setSoftphoneEnabled(String v) { put("enable_softphone", v); }
    public void setEnableEvsCodec(boolean v) { put("enable_evs_codec", v ? 1 : 0); }
    public void setEvsDiscontinuousTransmission(String v) { put("evs_discontinuous_transmission", v); }
    public void setEvsDtxRecv(String v) { put("evs_dtx_recv", v); }
    public void setEvsHeaderFull(String v) { put("evs_header_full", v); }
    public void setEvsModeSwitch(String v) { put("evs_mode_switch", v); }
    public void setEvsChannelSend(String v) { put("evs_channel_send", v); }
    public void setEvsChannelRecv(String v) { put("evs_channel_recv", v); }
    public void setEvsChannelAwareReceive(String v) { put("evs_channel_aware_receive", v); }
    public void setEvsCodecModeRequest(String v) { put("evs_codec_mode_request", v); }
    public void setEvsBitRateSend(String v) { put("evs_bit_rate_send", v); }
    public void setEvsBitRateReceive(String v) { put("evs_bit_rate_receive", v); }
    public void setEvsBandwidthSend(String v) { put("evs_bandwidth_send", v); }
    public void setEvsBandwidthReceive(String v) { put("evs_bandwidth_receive", v); }
    public void setEvsPayload(int v) { put("evs_payload", v); }
    public void setEvsDefaultBandwidth(String v) { put("evs_default_bandwidth", v); }
    public void setEvsDefaultBitrate(String v) { put("evs_default_bitrate", v); }
    public void setEvsPayloadExt(int v) { put("evs_payload_ext", v); }
    public void setEvsBitRateSendExt(String v) { put("evs_bit_rate_send_ext", v); }
    public void setEvsBitRateReceiveExt(String v) { put("evs_bit_rate_receive_ext", v); }
    public void setEvsBandwidthSendExt(String v) { put("evs_bandwidth_send_ext", v); }
    public void setEvsBandwidthReceiveExt(String v) { put("evs_bandwidth_receive_ext", v); }
    public void setIsSipUriOnly(boolean v) { put("sip_uri_only", v); }
    public void setNeedNaptrDns(boolean v) { put("need_naptr_dns", v); }
    public void setNeedOmadmConfig(boolean v) { put("need_omadm_config", v); }
    public void setEnableScr(boolean v) { put("enable_scr", v); }
    public void setEnableVerstat(boolean v) { put("enable_verstat", v); }

    private static List<String> splitList(String text) {
        List<String> list = new ArrayList<>();
        if (text != null) {
            for (String s : text.split(",")) {
                if (!s.trim().isEmpty()) {
                    list.add(s.trim());
                }
            }
        }
        return list;
    }

    private JsonObject networks() {
        return mJson.getAsJsonObject("network");
    }

    /** The enabled networks, by name. */
    public Set<String> getNetworkNameSet() {
        return new LinkedHashSet<>(networks().keySet());
    }

    /** The enabled networks, by type. */
    public Set<Integer> getNetworkSet() {
        Set<Integer> set = new LinkedHashSet<>();
        for (String name : networks().keySet()) {
            set.add(getNetworkType(name));
        }
        return set;
    }

    public boolean isNetworkEnabled(int type) {
        return networks().has(getNetworkName(type));
    }

    /** Enabling a network adds it with no services; disabling drops it with its services. */
    public void setNetworkEnabled(String name, boolean enabled) {
        if (!enabled) {
            networks().remove(name);
        } else if (!networks().has(name)) {
            networks().add(name, new JsonArray());
        }
    }

    /** A copy of the network's services that the caller may change. */
    public Set<String> getServiceSet(int type, boolean modifiable) {
        Set<String> set = new LinkedHashSet<>();
        JsonElement services = networks().get(getNetworkName(type));
        if (services != null && services.isJsonArray()) {
            for (JsonElement s : services.getAsJsonArray()) {
                set.add(s.getAsString());
            }
        }
        return set;
    }

    public void setServiceSet(int type, Set<String> services) {
        JsonArray array = new JsonArray();
        for (String s : services) {
            array.add(s);
        }
        networks().add(getNetworkName(type), array);
    }

    public Map<Integer, Set<String>> getAllServiceSet() {
        Map<Integer, Set<String>> map = new LinkedHashMap<>();
        for (int type : getNetworkSet()) {
            map.put(type, getServiceSet(type, false));
        }
        return map;
    }

    /** A column per member (lists as comma-separated text), and the whole profile as "profile". */
    public ContentValues getAsContentValues() {
        ContentValues values = new ContentValues();
        for (Map.Entry<String, JsonElement> e : mJson.entrySet()) {
            JsonElement v = e.getValue();
            if (v == null || v.isJsonNull()) {
                values.putNull(e.getKey());
            } else if (v.isJsonArray()) {
                values.put(e.getKey(), TextUtils.join(",", getList(e.getKey())));
            } else if (v.isJsonPrimitive()) {
                values.put(e.getKey(), v.getAsString());
            }
        }
        values.put("profile", toString());
        return values;
    }

    @Override
    public String toString() {
        return mJson.toString();
    }
}
