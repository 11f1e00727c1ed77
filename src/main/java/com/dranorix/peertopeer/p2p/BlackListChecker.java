/*
 * Decides on a background thread whether this device is blacklisted for P2P and hands the answer
 * to a BlackListCallback. When buildQueryString yields a query, it fetches JSON over HTTP and
 * reads setting.havingFlag; when it yields null, it matches the device's model and manufacturer
 * against the ManufacturerMap table. A failed request, a non-200 status or a parse error leaves
 * the answer at true.
 */
package com.dranorix.peertopeer.p2p;

import android.os.Build;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * p2p 黑名单检测器
 */
public class BlackListChecker implements Runnable {
    private BlackListCallback callback;
    /**
     * Model-to-manufacturer table, consulted only when no query string is built.
     */
    private Map<String, String> manufacturerByModel = new ManufacturerMap(this);

    BlackListChecker(BlackListCallback callback) {
        this.callback = callback;
    }

    /**
     * The result starts as true, so only a parsed havingFlag or the local table can give false.
     */
    @Override
    public void run() {
        // 是否为黑名单
        boolean isInBlackList = true;

        // 组装查询url
        if (buildQueryString() != null) {
            Log.i("P2PClient/BlackListMgr", "Query blacklist url:" + buildQueryString());
            String jsonStr = null;
            try {
                // 请求服务器查询黑名单
                HttpGet httpGet = new HttpGet(buildQueryString());
                HttpClient httpClient = new DefaultHttpClient();
                HttpResponse response = httpClient.execute(httpGet);

                // 如果正常获取到服务器的数据响应，则检查数据，否则提示有问题
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    // 将返回值转换成json格式
                    jsonStr = EntityUtils.toString(response.getEntity(), "utf-8");
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    // The setting value is fetched as a string and parsed into its own JSONObject
                    // before havingFlag is read.
                    JSONObject settingObj = new JSONObject(jsonObj.getString("setting"));

                    isInBlackList = settingObj.getBoolean("havingFlag");
                    Log.i("P2PClient/BlackListMgr", "Blacklist flag " + settingObj.getString("havingFlag"));
                } else {
                    Log.w("P2PClient/BlackListMgr", "Get blacklist response error:" + response.getStatusLine().getStatusCode());
                }
            } catch (JSONException je) {
                // 如果 response 中找不到havingFlag, 则打印错误信息
                Log.w("P2PClient/BlackListMgr", "isInBlackList flag is not found in response:" + jsonStr);
            } catch (Exception e) {
                Log.w("P2PClient/BlackListMgr", "Network or other exception during checking blacklist!");
            }
        }else{
            isInBlackList = isLocallyBlacklisted();
            Log.w("P2PClient/BlackListMgr", "use blacklist = "+isInBlackList);
        }

        // Runs on the checker's own thread in every path, not on the main thread.
        callback.onResult(isInBlackList);
    }

    /**
     * Strips spaces from model and manufacturer and returns true only when the model is a key
     * whose value equals the manufacturer exactly, with case significant; an unknown model gives
     * false.
     */
    private boolean isLocallyBlacklisted() {
        String model = null;
        String manufacturer = null;

        try {
            model = Build.MODEL.replace(" ", "");
            manufacturer = Build.MANUFACTURER.replace(" ", "");

        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.i("P2PClient/BlackListMgr", "local contains key " + model + " is " + manufacturerByModel.containsKey(model));
        Log.i("P2PClient/BlackListMgr", "local value of key " + model + " is " + manufacturerByModel.get(model));
        return manufacturerByModel.containsKey(model)? manufacturerByModel.get(model).equals(manufacturer):false;
    }

    // 根据厂商编码、设备型号、SDK 版本、厂商名组装查询语句
    private String buildQueryString() {
        int codeLength = "".length();
        if (codeLength == 0) {
            return null;
        }

        String model = null;
        String manufacturer = null;

        int paraVer = Build.VERSION.SDK_INT;
        try {
            model = Build.MODEL.replace(" ", "");
            model = URLEncoder.encode(model, "utf-8");

            manufacturer = Build.MANUFACTURER.replace(" ", "");
            manufacturer = URLEncoder.encode(manufacturer, "utf-8");
        } catch (UnsupportedEncodingException e1) {
            Log.w("P2PClient/BlackListMgr", "Unsupported encoding exception in uri encode");
        } catch (Exception e) {
            Log.w("P2PClient/BlackListMgr", "Other exception in uri encode");
        }
        return "&ProductModel=" + model
                + "&paraVer=" + paraVer
                + "&manufacturerName=" + manufacturer;
    }

    // 检测黑名单回调接口，返回黑名单标记
    public interface BlackListCallback {
        /**
         * havingFlag true means blacklisted, and P2PClient then does not start the service.
         */
        public void onResult(boolean havingFlag);
    }
}
