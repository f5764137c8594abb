/*
 * Handles the Play Store install-referrer broadcast and registers the install with a server. It
 * first forwards the intent to receiver classes listed in the app's meta-data. Unless a non-empty
 * id file already exists, it decodes the referrer, reads utm_source as an integer type and, if
 * that is positive and a "referrer.url" meta-data entry is set, starts a background task. That
 * task posts the type to the URL and writes the "generateId" field of the JSON reply into the id
 * file. The static connectStatus records how far each step got; both onReceive and the task write
 * it, and getConnectStatus reads it.
 */
package com.beldavan.referrer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.CursorJoiner;
import android.os.AsyncTask;
import android.util.Log;

import com.beldavan.utility.UserData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ReferrerReceiver extends BroadcastReceiver {

    /**
     * Progress code of the latest broadcast. onReceive ends at 1 (wrong action), 3 (id already
     * saved), 8 (no URL), 10 (type not positive), 11 (parse or lookup failure), 12 (empty
     * referrer) or 9 (task started). The task then moves it through 13–25, where 23 means the id
     * was written.
     */
    private static int connectStatus = -1;

    private static final String SOURCE_PARAM = "utm_source"; //送られてくるReferrerのutm_sourceの名前
    public static int getConnectStatus(){
        return connectStatus;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        //他に運用したいイベントを書く場合は、以下の関数を編集してください。
        OtherOnReceive(context, intent);

        // Reset on every broadcast, so the value describes only the most recent one.
        connectStatus = 0;
         if (intent != null && intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {

            connectStatus = 2;
            String directoryPath = UserData.getSaveStorageDirectory(context);
            String filePathName = directoryPath + "GenerateId.txt";

            File file = new File(filePathName);
            // A non-empty id file means registration already succeeded, so this broadcast stops at
            // status 3. An empty file or a read error falls through and registration is tried
            // again.
            if(file.exists()) {
                try {
                    BufferedReader br = new BufferedReader(new FileReader(filePathName));
                    String readText = "";
                    String line;
                    while ((line = br.readLine()) != null) {
                        readText += line;
                    }
                    br.close();
                    if(readText != null && readText.length() > 0) {
                        connectStatus = 3;
                        return;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            String referrerString = intent.getStringExtra("referrer");

            connectStatus = 4;
            if (referrerString != null && referrerString.length() > 0) {

                connectStatus = 5;

                // The whole referrer is decoded before splitting, so an encoded "&" or "=" acts as
                // a separator. For example, "utm_source%3D2%26x%3D1" decodes to
                // "utm_source=2&x=1", which gives type 2.
                String referrerStrDecoded = "";
                try {
                    referrerStrDecoded = URLDecoder.decode(referrerString, "UTF-8");
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    // A malformed escape leaves the referrer empty, so it ends in status 11.
                    e.printStackTrace();
                }

                Map<String, String> referrers = getQueryMap(referrerStrDecoded);

                // If utm_source is absent this is null, and parseInt then throws, which ends in
                // status 11. A non-numeric value such as "abc" ends there too.
                String refererType = referrers.get(SOURCE_PARAM);
                try {
                    connectStatus = 6;
                    int referrerType = Integer.parseInt(refererType);
                    // refererTypeが0以下のときは送信しない

                    if(referrerType > 0) {

                        connectStatus = 7;

                        // アプリケーション情報を取得
                        ApplicationInfo appli;
                        // If the app declares no meta-data, metaData is null, and the resulting
                        // exception is caught as status 11.
                        appli = context.getPackageManager().
                                getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                        String registerReferrerUrl = appli.metaData.getString("referrer.url");
                        // The task writes the id to this same path, which is the file checked at
                        // the top of onReceive.
                        String path = file.getPath();

                        if(registerReferrerUrl == null || registerReferrerUrl.isEmpty()) {
                            connectStatus = 8;
                            return;
                        }
                        connectStatus = 9;
                        // The order path, URL, type must match the indexes 0, 1 and 2 that
                        // doInBackground reads.
                        String[] params = {path, registerReferrerUrl, String.valueOf(referrerType)};
                        NetworkOperation operation = new NetworkOperation();
                        operation.execute(params);
                    }
                    else
                        connectStatus = 10;
                }
                catch (Exception e){
                    connectStatus = 11;
                }
            }
            else
                connectStatus = 12;
        }
        else
            connectStatus = 1;

    }

    /**
     * Splits "a=1&b=2" into {a:1, b:2}. A pair with no "=" or nothing after it gets an empty value,
     * only the text between the first and second "=" is kept, and a later duplicate key replaces
     * an earlier one.
     */
    private Map<String, String> getQueryMap(String referrerString) {

        // An empty input yields one empty piece, so the map becomes {"":""} and utm_source is
        // missing.
        String[] queryList = referrerString.split("&");

        Map<String, String> queryMap = new HashMap<String, String>();

        for ( String query : queryList ) {
            // The limit -1 keeps trailing empty strings, so "a=" gives ["a",""] and the value "".
            // "a=1=2" gives ["a","1","2"], which keeps the value "1".
            String[] pair = query.split("=", -1);
            String name = pair[0];
            String value = pair.length > 1 ? pair[1] : "";

            queryMap.put(name, value);
        }

        return queryMap;
    }

    /**
     * Reads meta-data keys "com.beldavan.referrer.ReferrerReceiver_1", "_2" and so on in order. It
     * builds each named class through its no-argument constructor and passes it the same
     * broadcast. The loop stops at the first missing or empty key, and any exception, such as an
     * unknown class or a class that is not a BroadcastReceiver, quietly ends the forwarding.
     * onReceive calls this before its own checks, so these receivers run even when the referrer
     * handling returns early.
     */
    protected void OtherOnReceive(Context context, Intent intent) {

        ApplicationInfo appli;
        try {
            appli = context.getPackageManager().
                    getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            int i = 0;
            while(true) {
                i++;
                String receiverStr = appli.metaData.getString("com.beldavan.referrer.ReferrerReceiver_" + i);
                if(receiverStr == null)
                    break;
                if(!(receiverStr.length() > 0))
                    break;
                Class<?> receiverClass = Class.forName(receiverStr);
                if(receiverClass == null)
                    break;
                BroadcastReceiver receiver = (BroadcastReceiver)receiverClass.newInstance();
                receiver.onReceive(context, intent);
            }
        }
        catch (Exception e){

        }
    }

    /**
     * Runs the server call off the main thread. Its result type is not used, and every path
     * returns null.
     */
    private class NetworkOperation extends AsyncTask <String, String, CursorJoiner.Result> {

        @Override
        protected CursorJoiner.Result doInBackground(String... params) {

            connectStatus = 13;

            String path = params[0];
            String registerReferrerUrl = params[1];
            String refererType = params[2];

            Log.i("Path", "Path : " + path);
            Log.i("RegisterReferrerUrl", "RegisterReferrerUrl : " + registerReferrerUrl);
            Log.i("ReferrerType", "ReferrerType : " + refererType);

            Log.i("ReferrerReceiver.NetworkOperation", "url : " + registerReferrerUrl);
            Log.i("ReferrerReceiver.NetworkOperation", "referrerType : " + refererType);

            // This repeats the URL check onReceive already made and sets status 14 if the URL is
            // null or empty.
            if(registerReferrerUrl == null || registerReferrerUrl.isEmpty()) {
                connectStatus = 14;
                return null;
            }

            connectStatus = 15;

            RestWebServiceClient client = new RestWebServiceClient(registerReferrerUrl);

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("referrerType",refererType));
            // The type is sent as the single pair "referrerType". A null or empty response stops
            // at status 16 and leaves no file.
            String response = client.webPost("", nameValuePairs);

            Log.i("ReferrerReceiver.NetworkOperation", "response : " + response);
            if(response == null || response.isEmpty()) {
                connectStatus = 16;
                return null;
            }

            connectStatus = 17;
            try {

                //レスポンスからデータを取得
                String generateId = "";

                connectStatus = 18;
                // The directory and an empty file are created before the response is parsed. If
                // parsing then fails, the file stays empty, and onReceive treats an empty file as
                // not registered, so a later broadcast retries.
                File file = new File(path);
                File dirPath = new File(file.getParent());
                if(!dirPath.exists()) {
                    connectStatus = 19;
                    dirPath.mkdirs();
                }
                connectStatus = 20;
                if(!file.exists())
                {
                    connectStatus = 21;
                    file.createNewFile();
                }
                connectStatus = 22;
                JSONObject jsonResponse = new JSONObject(new JSONTokener(response));
                // A response that is not a JSON object, or has no "generateId", throws
                // JSONException (status 24).
                generateId = jsonResponse.getString(
                        "generateId");
                // FileWriter truncates the file, so it holds only the latest id.
                FileWriter fileWriter = new FileWriter(file);
                fileWriter.write(generateId);
                fileWriter.close();

                connectStatus = 23;

            } catch (JSONException e) {
                connectStatus = 24;
                e.printStackTrace();
            } catch (IOException e) {
                connectStatus = 25;
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Adds nothing beyond the base class, because all the work and status updates happen in
         * doInBackground.
         */
        @Override
        protected void onPostExecute(CursorJoiner.Result result) {
            super.onPostExecute(result);
        }
    }
}
