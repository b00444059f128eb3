/*
 * Drives a three-button screen with the D-pad: button 0 downloads the emulator package, button 1
 * downloads the game package, and button 2 launches the game once both are installed. A key
 * listener on the root layout moves curFocusPos and swaps the focused and plain button bitmaps.
 * Enter first checks write-storage permission, requesting it with code 612 and resuming
 * processDownload in the permission result. DownloadFile streams the package to a folder on
 * external storage, reports percent progress to a dialog, then hands the file to the system
 * installer through a FileProvider URI, deleting it if that fails.
 */
package com.zalvonor.tv.main;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.zalvonor.tv.R;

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

public class RetroGameActivity extends BaseActivity {

    /**
     * URLs and package names come in pairs: position 0 uses the ARCH pair and position 1 the DONE
     * pair; the package names decide whether a download is needed and what position 2 launches.
     */
    static final String GAMEURL_RETRO_ARCH = "https://downloads.example/wizard/APKS/RetroArch_aarch64.apk";
    static final String GAMEURL_RETRO_DONE = "https://downloads.example/apk/signed_ZalvoNor.apk";
    static final String GAMEURL_RETRO_ARCH_PACKAGE_NAME = "com.retroarch.aarch64";
    static final String GAMEURL_RETRO_DONE_PACKAGE_NAME = "com.streamz.tv";
    /**
     * Index into img_Buttons, 0 to 2; setFocus, setUnFocus and the key listener treat a negative
     * value as no focused button.
     */
    private int curFocusPos;
    ArrayList<ImageView> img_Buttons;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retro);
        curFocusPos = 0;
        initView();
        SetKeyListener();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 612 matches the request made on Enter. Each permission is paired with its result by
        // index; a missing or denied write permission ends in a toast, otherwise the pending
        // action runs.
        if(requestCode == 612) {
            Map<String, Integer> perms = new HashMap<String, Integer>();
            int idx = 0;
            for(String perm : permissions) { perms.put(perm, grantResults[idx ++]); }

            if (perms.get(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == null
                    || perms.get(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Write External Storage permission is a must", Toast.LENGTH_SHORT).show();
            } else {
                processDownload();
            }
        }
    }

    /**
     * Acts on the focused button: 0 and 1 download their package only if it is not installed yet,
     * and 2 launches the game only when both packages are installed, naming the first one missing.
     */
    public void processDownload()
    {
        if(curFocusPos == 0) {
            if (isPackageNotInstalled(GAMEURL_RETRO_ARCH_PACKAGE_NAME))
                new DownloadFile().execute(GAMEURL_RETRO_ARCH);
            else
                Toast.makeText(this, "Emulator is installed now.", Toast.LENGTH_LONG).show();
        }else  if(curFocusPos == 1)
        {
            if (isPackageNotInstalled(GAMEURL_RETRO_DONE_PACKAGE_NAME))
                new DownloadFile().execute(GAMEURL_RETRO_DONE);
            else
                Toast.makeText(this, "Retro Game is already installed.", Toast.LENGTH_LONG).show();
        }else{
            if (isPackageNotInstalled(GAMEURL_RETRO_ARCH_PACKAGE_NAME)) {
                Toast.makeText(this, "Please Download and Install Emulator.", Toast.LENGTH_LONG).show();
            }else if (isPackageNotInstalled(GAMEURL_RETRO_DONE_PACKAGE_NAME)) {
                Toast.makeText(this, "Please Download and Install Retro Game.", Toast.LENGTH_LONG).show();
            }else{
                Intent launchIntent = getPackageManager().getLaunchIntentForPackage(GAMEURL_RETRO_DONE_PACKAGE_NAME);
                startActivity(launchIntent);
            }
        }
    }
    public void initView()
    {
        img_Buttons = new ArrayList<>();
        // The order of these ids fixes the positions: 0 up button, 1 down button, 2 start button.
        int id_bt[] = {R.id.dup_but, R.id.ddown_but, R.id.dstart_but};
        for(int i = 0; i< id_bt.length; i++) {
            ImageView button = this.findViewById(id_bt[i]);
            img_Buttons.add(button);
        }
    }
    public void SetKeyListener()
    {
        // Each key first redraws the current button as unfocused, then updates the position, then
        // redraws the new one as focused. Navigation acts on key release; press events are
        // consumed early. Moves: UP 1→0, DOWN 0→1, LEFT 2→0, RIGHT 0 or 1→2, so from 1 going RIGHT
        // then LEFT lands on 0, not 1.
        View.OnKeyListener keyListener = (v, keyCode, event) -> {
            setUnFocus();
            switch (event.getKeyCode()){
                case KeyEvent.KEYCODE_DPAD_UP:
                    if(event.getAction() != KeyEvent.ACTION_UP)return true;
                    if (curFocusPos == -1) curFocusPos = 0;
                    else if (curFocusPos == 1)
                    {
                        curFocusPos = 0;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN: {
                    if(event.getAction() != KeyEvent.ACTION_UP)return true;
                    if (curFocusPos == -1) curFocusPos = 0;
                    else if (curFocusPos == 0)
                    {
                        curFocusPos = 1;
                    }
                }
                break;
                case KeyEvent.KEYCODE_DPAD_LEFT: {
                    if(event.getAction() != KeyEvent.ACTION_UP)return true;
                    if (curFocusPos == -1) curFocusPos = 0;
                    else if (curFocusPos == 2)
                    {
                        curFocusPos = 0;
                    }
                }
                break;
                case KeyEvent.KEYCODE_DPAD_RIGHT: {
                    if(event.getAction() != KeyEvent.ACTION_UP)return true;
                    if (curFocusPos == -1) curFocusPos = 0;
                    else if (curFocusPos < 2)
                    {
                        curFocusPos = 2;
                    }
                }
                break;
                // The menu key moves nothing; its press continues to the refocus step below.
                case KeyEvent.KEYCODE_MENU:
                    if(event.getAction() != KeyEvent.ACTION_DOWN)return true;
                    break;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                {
                    if (event.getAction() != KeyEvent.ACTION_UP) return true;
                    // Without the permission the request is asynchronous and processDownload runs
                    // later from onRequestPermissionsResult.
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 612);
                    } else {
                        processDownload();
                    }
                }
                break;
                case KeyEvent.KEYCODE_BACK: {
                    if (event.getAction() != KeyEvent.ACTION_UP)return true;
                    Log.i("finish", "finish");
                    finish();
                }
                break;
                default:
                    break;
            }
            // A focused button means the key was handled here; otherwise the event is passed on.
            if(curFocusPos >= 0) {
                setFocus();
                return true;
            }
            return false;
        };
        // The root layout is made focusable and given the listener so D-pad keys reach it, and the
        // soft keyboard is kept hidden.
        findViewById(R.id.activity_retro).getRootView().clearFocus();
        findViewById(R.id.activity_retro).setFocusable(true);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        findViewById(R.id.activity_retro).setOnKeyListener(keyListener);
    }
    private void setFocus()
    {
        // Positions 0 and 1 share the down-arrow artwork and 2 uses the start artwork; the "_f"
        // drawables are the focused look. The bitmap is decoded again on each call.
        if(curFocusPos < 0) return;
        Bitmap b;
        if(curFocusPos < 2)
            b = BitmapFactory.decodeResource(getResources(), R.drawable.retro_down_f);
        else
            b = BitmapFactory.decodeResource(getResources(), R.drawable.retro_start_f);
        img_Buttons.get(curFocusPos).setImageBitmap(b);
    }
    private void setUnFocus()
    {
        if(curFocusPos < 0) return;
        Bitmap b;
        if(curFocusPos < 2)
            b = BitmapFactory.decodeResource(getResources(), R.drawable.retro_down);
        else
            b = BitmapFactory.decodeResource(getResources(), R.drawable.retro_start);
        img_Buttons.get(curFocusPos).setImageBitmap(b);
    }
    /**
     * found stays true unless the package manager throws NameNotFoundException, so the method
     * returns true only for a package that is absent.
     */
    private boolean isPackageNotInstalled(String packageName) {
        boolean found = true;

        try {
            getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            found = false;
        }

        return !found;
    }
    /**
     * Downloads one URL on a background thread; the non-cancelable progress dialog is shown on the
     * UI thread before it starts.
     */
    private class DownloadFile extends AsyncTask<String, String, String> {

        private ProgressDialog progressDialog;
        private String fileName;
        private String folder;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(RetroGameActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        @Override
        protected String doInBackground(String... f_url) {
            int count;
            try {
                URL url = new URL(f_url[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                // getContentLength is -1 when the server sends no length, and progress is then not
                // published. Example: 2,500,000 of 5,000,000 bytes gives 2,500,000 * 100 /
                // 5,000,000 = 50; total is a long, so total * 100 does not overflow.
                int lengthOfFile = connection.getContentLength();
                InputStream input = new BufferedInputStream(url.openStream(), 8192);
                // The file name is the text after the last '/', e.g. ".../RetroArch_aarch64.apk"
                // gives "RetroArch_aarch64.apk".
                fileName = f_url[0].substring( f_url[0].lastIndexOf('/')+1, f_url[0].length());
                folder= Environment.getExternalStorageDirectory() + "/streamztvgame/";
                File direct = new File(folder);

                if(!direct.exists()) {
                    direct.mkdirs();
                }

                File file = new File(folder + fileName);
                // An older copy is deleted so the download replaces it.
                if(file.exists()){
                    file.delete();
                }
                OutputStream output = new FileOutputStream(folder + fileName);

                byte data[] = new byte[1024];
                long total = 0;

                while ((count = input.read(data)) != -1) {
                    total += count;
                    if (lengthOfFile > 0) {
                        publishProgress("" + (int) ((total * 100) / lengthOfFile));
                        Log.d("RETROGAMEACTIVITY", "Progress: " + (int) ((total * 100) / lengthOfFile));  //Print download progress in logcat
                    }
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                input.close();
                return fileName;
            } catch (Exception e) {
                Log.e("Error: ", e.toString());
                return null;
            }
        }
        @Override
        protected void onProgressUpdate(String... progress) {
            // The percent string is parsed back to an int for the dialog, whose default maximum is
            // 100.
            progressDialog.setProgress(Integer.parseInt(progress[0]));
        }
        @Override
        protected void onPostExecute(String message) {
            progressDialog.dismiss();
            // Runs on the UI thread; null means the download failed and no install is attempted.
            if (message == null) {
                Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(getApplicationContext(), "Downloaded " + message, Toast.LENGTH_LONG).show();
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The path rebuilds the download folder used above; the URI uses the authority
                // package name + ".provider", and the read grant lets the installer open it.
                intent.setDataAndType(FileProvider.getUriForFile(RetroGameActivity.this,
                        RetroGameActivity.this.getApplicationContext().getPackageName() + ".provider",
                        new File(Environment.getExternalStorageDirectory() + "/streamztvgame/" +  message)),
                        "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);
            } catch (Exception e) {
                // If the install intent cannot be built or started, the downloaded file is
                // deleted.
                Log.e("RetroGameActivity", e.toString());
                Toast.makeText(RetroGameActivity.this, message + "read error.", Toast.LENGTH_LONG).show();
                new File(Environment.getExternalStorageDirectory() + File.separator
                        + "streamztvgame/" + message).delete();
            }
        }
    }
}
