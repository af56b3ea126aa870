/*
 * Builds device-describing request data through a lazily created singleton: a JSON section of
 * telephony and header values, and a slash-separated extension string. A replaceable IConfigCtrl
 * decides whether host IPs are fetched. That applies both to the extension string and to whether a
 * connectivity-change receiver is registered. Registration state is kept in mReceiver plus two
 * static fields. Failures are swallowed, so callers get partly filled results rather than
 * exceptions.
 */
package com.baidu.xclient.header;

import android.content.Context;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.baidu.sec.impl.TelephonyInfo;
import com.baidu.xclient.header.store.SharedPrefStore;

import org.json.JSONObject;

public class CommonHeader {

    /**
     * Time of the last receiver registration in milliseconds, reset to 0 on unregistration.
     */
    public static long sRegisterNeChangeReceiverTimeStamp = 0;

    /**
     * Holds the last requested registration state, even when registration was skipped.
     */
    public static boolean sIsRegisterNetChangeReceiver = false;

    /**
     * volatile makes the double-checked locking in getInstance work, so another thread never sees
     * a partly constructed instance.
     */
    private static volatile CommonHeader sInstance = null;

    private NetChangeReceiver mReceiver;

    private IConfigCtrl mConfigCtrl = new DefaultConfigCtrl();

    private CommonHeader() {
    }

    /**
     * A null or empty value is stored as "", so each key is present unless put itself throws.
     */
    private void fillObj(JSONObject obj, String name, String value) {
        try {
            if (TextUtils.isEmpty(value)) {
                value = "";
            }
            obj.put(name, value);
        } catch (Throwable ignore) {
        }
    }

    public static CommonHeader getInstance() {
        if (sInstance == null) {
            synchronized (CommonHeader.class) {
                if (sInstance == null) {
                    sInstance = new CommonHeader();
                }
            }
        }
        return sInstance;
    }

    /**
     * 是否需要开启监听网络变化来拉取IP
     */
    public void changeRegisterNetReciverForIps(Context context,
            boolean isRegisterNetReceiver) {
        try {
            // The flag is set before the guards below, so it records the request even when no
            // receiver is registered.
            sIsRegisterNetChangeReceiver = isRegisterNetReceiver;
            if (sIsRegisterNetChangeReceiver) {
                // A non-null receiver means one is already registered; returning avoids
                // registering a second one.
                if (mReceiver != null) {
                    return;
                }
                if (!mConfigCtrl.isFetchIps()) {
                    return;
                }
                mReceiver = new NetChangeReceiver();
                sRegisterNeChangeReceiverTimeStamp = System.currentTimeMillis();
                context.registerReceiver(mReceiver, new IntentFilter(
                        "android.net.conn.CONNECTIVITY_CHANGE"));
            } else {
                if (mReceiver == null) {
                    return;
                }
                // If unregisterReceiver throws, mReceiver and the timestamp keep their old values,
                // so a later call can retry.
                context.unregisterReceiver(mReceiver);
                mReceiver = null;
                sRegisterNeChangeReceiverTimeStamp = 0;
            }
        } catch (Throwable ignore) {
        }
    }

    public JSONObject createCommonModuleSection(Context context) {
        JSONObject obj = new JSONObject();
        try {
            String[] deviceIds = TelephonyInfo.getInstance(context)
                    .getDeviceIdList();

            fillObj(obj, "dim",
                    TelephonyInfo.getInstance(context).getModel());
            fillObj(obj,
                    "sic",
                    String.valueOf(TelephonyInfo.getInstance(context)
                            .getDeviceFlag()));
            // A null list becomes six empty strings so indexes 0 to 5 are valid. A non-null array
            // shorter than six throws inside the try, and the keys after that point are left out
            // of the result.
            if (null == deviceIds) {
                deviceIds = new String[] { "", "", "", "", "", "" };
            }
            fillObj(obj,
                    "im1",
                    deviceIds[0]);
            fillObj(obj,
                    "im2",
                    deviceIds[1]);
            fillObj(obj,
                    "de1",
                    deviceIds[2]);
            fillObj(obj,
                    "de2",
                    deviceIds[3]);
            fillObj(obj,
                    "me1",
                    deviceIds[4]);
            fillObj(obj,
                    "me2",
                    deviceIds[5]);

            fillObj(obj, "980",
                    HeaderInfo.getNetworkType(context));
            fillObj(obj, "979",
                    HeaderInfo.getAppId(context));
            fillObj(obj, "978",
                    HeaderInfo.getOsVersion());
            fillObj(obj, "977",
                    String.valueOf(HeaderInfo.getSdkLevel()));
            fillObj(obj, "976",
                    HeaderInfo.getUniqueId(context));
            fillObj(obj, "975",
                    String.valueOf(HeaderInfo.getSlotCount(context)));
            fillObj(obj, "974",
                    HeaderInfo.getBuildKey(context));
            fillObj(obj, "973",
                    HeaderInfo.getDeviceId(context));
        } catch (Throwable ignore) {
        }
        return obj;
    }

    /**
     * 拼装 header 扩展信息字符串，字段以 / 分隔
     */
    public String createHttpHeaderExtInfo(Context context) {
        String mVer = "";
        String mPrdId = "";
        String mSdkVer = "";
        String mUid = "";
        SharedPrefStore store = new SharedPrefStore(context);
        // The four values below are filled only when more than 24 hours (86,400,000 ms) have
        // passed since the stored time; otherwise they stay empty. For example, with nothing
        // stored the default 0 makes the check pass and now is saved. A call one hour later then
        // yields empty values for those four fields.
        long sHourInfoLastTime = store.prefs.getLong("l_gt_s_h_i", 0);
        long now = System.currentTimeMillis();
        if (now - sHourInfoLastTime > 24 * 60 * 60 * 1000) {
            mVer = HeaderInfo.getAppId(context);
            mPrdId = HeaderInfo.getOsVersion();
            mSdkVer = String.valueOf(HeaderInfo.getSdkLevel());
            mUid = HeaderInfo.getUniqueId(context);
            store.editor.putLong("l_gt_s_h_i", now);
            store.editor.commit();
        }
        // Slot count and the root flag are read on every call, unlike the time-gated values above.
        int mSic = HeaderInfo.getSlotCount(context);
        int mBsff = HeaderInfo.isRooted(context) ? 1 : 0;
        String ip1 = "", ip2 = "", ip3 = "";
        if (mConfigCtrl.isFetchIps()) {
            String[] ips = HeaderInfo.getHostIps(context, false);
            // The IPs are used only when exactly three come back; any other result leaves all
            // three empty.
            if (null != ips && ips.length == 3) {
                ip1 = ips[0];
                ip2 = ips[1];
                ip3 = ips[2];
            }
        }
        // The result always has nine fields and eight slashes. For example, if the 24-hour window
        // has not passed, IP fetching is off, the slot count is 2 and the device is not rooted,
        // the output is "////2/0///".
        StringBuilder ext = new StringBuilder();
        ext.append(mPrdId).append("/");
        ext.append(mVer).append("/");
        ext.append(mUid).append("/");
        ext.append(mSdkVer).append("/");
        ext.append(mSic).append("/");
        ext.append(mBsff).append("/");
        ext.append(ip1).append("/");
        ext.append(ip2).append("/");
        ext.append(ip3);
        return ext.toString();
    }

    public IConfigCtrl getConfigCtrl() {
        return mConfigCtrl;
    }

    /**
     * A null argument is ignored, so the current controller, initially DefaultConfigCtrl, stays in
     * place.
     */
    public void setConfigCtrl(IConfigCtrl mConfigCtrl) {
        if (mConfigCtrl != null)
            this.mConfigCtrl = mConfigCtrl;
    }
}
