/*
 * Offers four external apps as image buttons, chosen with the remote or by click, and either
 * launches the chosen app or, when it is not installed, downloads its installer and hands it to
 * the system package installer. curFocusPos is the shared selection state, -1 until a button is
 * chosen, and it indexes both the buttons and the download list. loadApkList fetches that list
 * from the server at start, downloadApk takes the entry at the chosen index, and DownloadFile
 * fetches it off the main thread to external storage before starting the install. Storage
 * permission is checked before each choice, and when it has to be asked for,
 * onRequestPermissionsResult continues the same choice.
 */
package com.zalvonor.tv.main;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.zalvonor.tv.R;
import com.zalvonor.tv.http.StreamZTVAPI;
import com.zalvonor.tv.http.VolleyCallback;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DemandBackActivity extends Activity {

    /**
     * Package names checked by goChannel; each one's case in the switch matches a button and an
     * entry of the server list by index.
     */
    private static final String TEATV_PACKAGE = "com.flymovie.tvguide";
    private static final String CYBER_PACKAGE = "com.cybermedia.cyberflx";
    private static final String TVZION_PACKAGE = "app.tvzion.tvzion";
    private static final String UNLOCKMYTV_PACKAGE = "my.streams";

    /**
     * Buttons in layout order, so index i here is button i; an id missing from the layout leaves a
     * null entry.
     */
    ArrayList<ImageView> img_Buttons;
    /**
     * Index of the highlighted button, or -1 when none is.
     */
    private int curFocusPos;

    /**
     * Download links from the server, read by downloadApk by button index.
     */
    ArrayList<String> list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demandback);

        curFocusPos =-1;
        img_Buttons =new ArrayList<>();
        list =new ArrayList<>();
        int[] resId = new int[]{R.id.seldeman1, R.id.seldeman2,R.id.seldeman3,R.id.seldeman4};
        for (int i = 0; i < resId.length; i++) {
            ImageView img_Btn = findViewById(resId[i]);
            img_Buttons.add(img_Btn);
            if (img_Btn != null) {
                // Each button captures its own index so a click selects that button.
                final int key = i;
                img_Btn.setOnClickListener((View vi)->{
                    if (curFocusPos < 4) {
                        // The old button is reset to its plain image before the new index is set
                        // and highlighted.
                        setUnFocus();
                        curFocusPos = key;
                        setFocus();
                        // A click downloads as Enter does, so it asks for storage first too.
                        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 612);
                        else
                            goChannel();
                    }
                });
            }
        }

        SetKeyListener();
        loadApkList();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);

        // 612 is the request code both storage requests on this screen use.
        if(requestCode==612){

            //Initialize map for permissions
            Map<String, Integer> perms = new HashMap<>();
            int index = 0;

            // Pairs each requested permission with its result by position.
            for (String permission: permissions) {
                perms.put(permission, results[index]);
                index++;
            }

            //Check if the storage permission is granted
            boolean granted = true;
            // A cancelled request gives empty arrays, so the map has no entry and the permission
            // counts as denied.
            if(perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE)==null || perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED)
                granted = false;

            if(!granted)
                Toast.makeText(this, "Write External Storage permission is a must", Toast.LENGTH_SHORT).show();
            else {
                // Continues the choice made before the request, using the same curFocusPos.
                goChannel();
            }

        }

    }

    /**
     * Each entry's name field is stored as given, with a missing field becoming an empty string;
     * the list's order decides which button downloads which entry.
     */
    public void loadApkList()
    {
        StreamZTVAPI.getApkList(new VolleyCallback() {
            @Override
            public void onSuccess(@Nullable String response) {
                // Cleared first so a repeated load does not append; a parse error keeps the
                // entries read before it.
                list.clear();
                try {
                    JSONArray jsonArray =new JSONArray(response);
                    for(int i=0;i<jsonArray.length();i++)
                    {
                        JSONObject object =jsonArray.getJSONObject(i);
                        String name =object.optString("name","");
                        list.add(name);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(@Nullable Object error) {
                Log.i("Error","ERRRRRRR");
            }
        });
    }
    private void SetKeyListener() {
        // Every key first resets the current button's image; the code below then moves the index,
        // and setFocus highlights whichever index results.
        View.OnKeyListener onKeyListener = (view,key,event)->{
            setUnFocus();
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // Key-down events of the handled keys are consumed without acting, so each
                    // press acts once, on key-up.
                    if (event.getAction() != KeyEvent.ACTION_UP)
                        return true;
                    // Adding 3 steps back one with wrap-around: from 0 it gives 3, and from -1,
                    // with nothing chosen, it gives 2.
                    curFocusPos = (curFocusPos + 3) % 4;
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (event.getAction() != KeyEvent.ACTION_UP)
                        return true;
                    // Steps forward with wrap-around: 3 goes to 0, and -1 also goes to 0.
                    curFocusPos = (curFocusPos + 1) % 4;
                    break;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    if (event.getAction() != KeyEvent.ACTION_UP)
                        return true;
                    // With nothing chosen, goChannel runs at -1, where no case matches and nothing
                    // happens.
                    if (ActivityCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        //Ask permission
                        ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},612);
                    }else {
                        //Permission is granted
                        goChannel();
                    }
                    break;
                case KeyEvent.KEYCODE_BACK:
                    if (event.getAction() != KeyEvent.ACTION_UP)
                        return true;
                    finish();
                    break;
            }
            // For other keys with nothing chosen, the event is passed on unhandled; otherwise the
            // highlight is redrawn and the event consumed.
            if(curFocusPos<0)
                return false;
            setFocus();
            return true;
        };
        // Focus is cleared from the window, the root layout is made focusable with the listener
        // attached, and the soft keyboard is kept hidden.
        View rootView = findViewById(R.id.activity_demandback).getRootView();
        rootView.clearFocus();
        findViewById(R.id.activity_demandback).setFocusable(true);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        findViewById(R.id.activity_demandback).setOnKeyListener(onKeyListener);
    }
    /**
     * Decodes the highlight image from resources on each call and sets it on the button at
     * curFocusPos; -1 is skipped.
     */
    private void setFocus() {
        if (curFocusPos < 0)
            return;
        Bitmap focusBit = BitmapFactory.decodeResource(getResources(), R.drawable.seldemand);
        ImageView selectButton = img_Buttons.get(curFocusPos);
        selectButton.setImageBitmap(focusBit);
    }
    /**
     * Same as setFocus with the plain image; it runs before curFocusPos changes so the old button
     * is reset.
     */
    private void setUnFocus() {
        if (curFocusPos < 0)
            return;
        Bitmap focusBit = BitmapFactory.decodeResource(getResources(), R.drawable.unseldemand);
        ImageView unselectButton = img_Buttons.get(curFocusPos);
        unselectButton.setImageBitmap(focusBit);
    }
    /**
     * Launches the app for curFocusPos when its package is installed, otherwise downloads the
     * server entry with the same index; -1 matches no case and does nothing.
     */
    private void goChannel() {
        switch (curFocusPos) {
            case 0://Cyber
                if(isPackageNotInstalled(CYBER_PACKAGE))
                    downloadApk(0);
                else {
                    Intent intent =getPackageManager().getLaunchIntentForPackage(CYBER_PACKAGE);
                    startActivity(intent);
                }
                break;
            case 1://Teatv
                if(isPackageNotInstalled(TEATV_PACKAGE))
                    downloadApk(1);
                else {
                    Intent intent =getPackageManager().getLaunchIntentForPackage(TEATV_PACKAGE);
                    startActivity(intent);
                }
                break;
            case 2://TVzion
                if(isPackageNotInstalled(TVZION_PACKAGE))
                    downloadApk(2);
                else {
                    Intent intent =getPackageManager().getLaunchIntentForPackage(TVZION_PACKAGE);
                    startActivity(intent);
                }
                break;
            case 3://Unlock My TV
                if(isPackageNotInstalled(UNLOCKMYTV_PACKAGE))
                    downloadApk(3);
                else {
                    Intent intent =getPackageManager().getLaunchIntentForPackage(UNLOCKMYTV_PACKAGE);
                    startActivity(intent);
                }
                break;
        }
    }

    /**
     * Downloads the app of the server's list entry index, which the list must have by now.
     */
    private void downloadApk(int index) {
        // An index past the list, as when the list request failed or returned fewer entries, shows
        // the connection error instead.
        if (index < list.size())
            new DownloadFile().execute(list.get(index));
        else
            Toast.makeText(this, "Can not connect to Server", Toast.LENGTH_SHORT).show();
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, which
     * leaves installed false.
     */
    private boolean isPackageNotInstalled(String packageName) {
        boolean installed = false;
        PackageManager pm = getPackageManager();

        try {
            pm.getPackageInfo(packageName, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException ignored) {}

        return !installed;
    }

    /**
     * Downloads one URL to a folder on external storage off the main thread while showing a
     * horizontal progress dialog, then opens the file with the package installer. doInBackground
     * returns the file name on success and null on any exception.
     */
    private class DownloadFile extends AsyncTask<String, String, String> {

        private ProgressDialog progressDialog;
        private String fileName;
        private String folder;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(DemandBackActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // The user cannot dismiss the dialog, so it stays until onPostExecute closes it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... f_url) {
            int count;
            try {
                // One connection is opened to read the length, and url.openStream opens a second
                // one for the data.
                URL url = new URL(f_url[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                // this will be useful so that you can show a typical 0-100% progress bar
                int lengthOfFile = connection.getContentLength();

                // download the file
                InputStream input = new BufferedInputStream(url.openStream(), 8192);

                // Output stream
                fileName = f_url[0].substring(f_url[0].lastIndexOf('/') + 1);
                // The file name is the URL's text after the last slash: a link ending in
                // /files/app.apk saves as app.apk in this folder, which must match the path
                // onPostExecute opens.
                folder = Environment.getExternalStorageDirectory() + "/zalvonor_vod_source/";

                File directory = new File(folder);

                if (!directory.exists()){
                    // mkdirs creates the folder and any missing parents.
                    directory.mkdirs();
                }

                File file = new File(folder + fileName);

                // Only a file of the full length is a finished download; a broken-off one is fetched again.
                if(file.exists() && file.length() == lengthOfFile){
                    // The data stream is closed unread and the name returned, so onPostExecute
                    // installs the existing file. A length of -1, meaning the server sent none,
                    // never matches an existing file.
                    input.close();
                    return fileName;
                }

                // Opening the stream truncates any earlier partial file.
                OutputStream output = new FileOutputStream(folder + fileName);

                byte data[] = new byte[1024];

                long total = 0;

                // read returns -1 at the end of the stream; each chunk counts toward total before
                // it is written.
                while ((count = input.read(data)) != -1) {
                    // Progress is total*100/length in long arithmetic, so 512 of 2048 bytes gives
                    // 25; it is published only when the length is known.
                    total += count;
                    // publishing the progress....
                    // After this onProgressUpdate will be called
                    if (lengthOfFile > 0)
                        publishProgress(""+(int)((total*100)/lengthOfFile));

                    // writing data to file
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();

            } catch (Exception e) {
                // Any exception while connecting, reading or writing returns null, which
                // onPostExecute reports as an error.
                Log.e("Error: ", e.toString());
                return null;
            }
            return fileName;
        }

        /**
         * Runs on the main thread with the percentage string passed to publishProgress.
         */
        protected void onProgressUpdate(String... progress) {
            // setting progress percentage
            progressDialog.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPostExecute(String message) {
            // dismiss the dialog after the file was downloaded
            progressDialog.dismiss();
            // Null means the download threw.
            if (message == null) {
                Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_LONG).show();
                return;
            }

            // Display the file name after downloading
            Toast.makeText(getApplicationContext(),
                    "Downloaded " + message, Toast.LENGTH_LONG).show();

            try {
                Intent install = new Intent(Intent.ACTION_VIEW);
                // The file is exposed through a content URI from the app's FileProvider, whose
                // authority is the package name plus .provider; the read grant lets the installer
                // open it.
                install.setDataAndType(FileProvider.getUriForFile(DemandBackActivity.this, getApplicationContext().getPackageName() + ".provider", new File(Environment.getExternalStorageDirectory() + "/zalvonor_vod_source/" + message)), "application/vnd.android.package-archive");
                install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(install);

            } catch (Exception e) {
                // If building the URI or starting the install fails, the file is deleted so the
                // next choice downloads it again.
                Log.e("RetroGameActivity", e.toString());
                Toast.makeText(DemandBackActivity.this, message + "read error.", Toast.LENGTH_LONG).show();
                new File(Environment.getExternalStorageDirectory() + File.separator + "zalvonor_vod_source/" + message).delete();
            }
        }
    }
}
