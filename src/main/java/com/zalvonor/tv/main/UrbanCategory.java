/*
 * Shows five image buttons and lets a remote move a highlight across them and open the one picked.
 * curFocusPos holds the highlighted index, from 0 to 4, or -1 before any left or right press.
 * initView fills img_Buttons in the order of the id array, so index and button match. A single key
 * handler on activity_dash clears the old highlight, updates curFocusPos, then draws the new one,
 * and goChannel turns the index into the activity to start.
 */
package com.zalvonor.tv.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.zalvonor.tv.R;

import java.util.ArrayList;

public class UrbanCategory extends BaseActivity{
    ArrayList<ImageView> img_Buttons;
    private int curFocusPos;      // used for switching category
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_urbancategory);

        initView();
        SetKeyListener();
    }

    public void initView() {
        // -1 means no button is highlighted; setFocus and setUnFocus do nothing then.
        curFocusPos = -1;
        img_Buttons = new ArrayList<>();
        // The order here fixes each button's index, and goChannel treats index 0 differently from
        // 1 to 4.
        int dplay_button_array[] = {
                R.id.dplay_but1,
                R.id.dplay_but2,
                R.id.dplay_but3,
                R.id.dplay_but4,
                R.id.dplay_but5,
        };

        for (int item : dplay_button_array){
            ImageView img_button = findViewById(item);
            img_Buttons.add(img_button);
        }
    }

    private void SetKeyListener()
    {
        // Each key first restores the plain image; on a key down that returns early, the highlight
        // stays off until the key up redraws it.
        View.OnKeyListener key_listener = (v, keyCode, event) -> {
            setUnFocus();
            switch (event.getKeyCode())
            {
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (event.getAction() != KeyEvent.ACTION_UP)
                        return true;
                    if(curFocusPos == -1)
                        curFocusPos = 0;
                    else
                        curFocusPos = (curFocusPos + 1) % 5;

                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (event.getAction() != KeyEvent.ACTION_UP)
                        return true;
                    if(curFocusPos == -1)
                        curFocusPos = 0;
                    else
                        curFocusPos = (curFocusPos + 4) % 5;
                    break;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    if (event.getAction() != KeyEvent.ACTION_UP)
                        return true;
                    // With no button highlighted yet, curFocusPos is -1 and goChannel starts
                    // nothing.
                    goChannel();
                    break;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (event.getAction() != KeyEvent.ACTION_UP)
                        return true;
                    // Up and down change nothing; the key up just redraws the same highlight.
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (event.getAction() != KeyEvent.ACTION_UP)
                        return true;
                    break;
                case KeyEvent.KEYCODE_BACK:
                {
                    if (event.getAction() != KeyEvent.ACTION_UP)
                        return true;
                    finish();
                }
                break;
                default:
                    // Other keys, such as volume, are left to the system with the highlight kept.
                    setFocus();
                    return false;
            }
            // Before any left or right press there is nothing to draw, so the key is passed on.
            if (curFocusPos < 0)
                return false;
            setFocus();
            return true;
        };

        findViewById(R.id.activity_dash).getRootView().clearFocus();
        // activity_dash is made focusable so that it can receive the key events for the listener.
        findViewById(R.id.activity_dash).setFocusable(true);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        findViewById(R.id.activity_dash).setOnKeyListener(key_listener);
    }

    private void setUnFocus(){
        if (curFocusPos < 0)
            return;
        // dplay_butu is the plain button image, decoded anew on each call.
        Bitmap img = BitmapFactory.decodeResource(getResources(),R.drawable.dplay_butu);
        img_Buttons.get(curFocusPos).setImageBitmap(img);
    }

    private void setFocus(){
        if (curFocusPos < 0)
            return;
        // dplay_butf is the highlighted button image.
        Bitmap img = BitmapFactory.decodeResource(getResources(),R.drawable.dplay_butf);
        img_Buttons.get(curFocusPos).setImageBitmap(img);
    }

    private void goChannel(){
        switch (curFocusPos){
            // Index 0 opens DemandActivity with no extras.
            case 0:{
                Intent next = new Intent(UrbanCategory.this, DemandActivity.class);
                startActivity(next);
            }
            break;
            case 1:
            case 2:
            case 3:
            case 4:
            {
                Intent next = new Intent(UrbanCategory.this, MaverickActivity.class);
                // Indices 1 to 4 all open MaverickActivity, told apart only by ctype_id, such as
                // "3" for the fourth button.
                next.putExtra("ctype_id", String.valueOf(curFocusPos));
                startActivity(next);
            }
            break;
        }

    }
}
