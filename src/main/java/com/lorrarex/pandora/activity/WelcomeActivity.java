/*
 * Shows the welcome screen, sizes its image to cover the display, then fetches a config entity and
 * decides between showing an ad and opening the camera. onCreate reads the screen size, adjusts
 * the image and starts the request. Success and failure both end in onConfigLoaded, which plays a
 * random ringtone and then either places an AdFragment in layout_ad or opens CameraActivity after
 * the ringtone's delay. While an ad is shown, the back key removes it and opens the camera.
 */
package com.lorrarex.pandora.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorrarex.pandora.R;
import com.lorrarex.pandora.activity.fragment.AdFragment;
import com.lorrarex.pandora.model.BaseEntity;
import com.lorrarex.pandora.model.ConfigEntity;
import com.lorrarex.pandora.net.HttpRequest;
import com.lorrarex.pandora.net.RequestService;
import com.lorrarex.pandora.util.DeviceHelper;
import com.lorrarex.pandora.util.RingUtil;

public class WelcomeActivity extends BaseActivity {

    /**
     * Set by loadScreenSize from DeviceHelper and read by adjustImageLayout to choose the crop
     * direction.
     */
    private int screenWidth;
    private int screenHeight;
    private ImageView welcomeImage;
    private AdFragment adFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        // Must run before adjustImageLayout, which divides by screenHeight and sizes the image
        // from both fields.
        loadScreenSize();
        adjustImageLayout();
        loadConfig();
    }

    private void loadConfig() {
        RequestService.getInstance().requestUser(this, ConfigEntity.class, new HttpRequest.RequestListener() {
            @Override
            public void onSuccess(int code, BaseEntity result) {
                // The cast holds because ConfigEntity.class is the type passed to requestUser.
                ConfigEntity entity = (ConfigEntity) result;
                onConfigLoaded(entity);
            }

            @Override
            public void onFailure(int code, Exception e, String errorResponse) {
                // A failed request builds a default entity with status 0, so the screen still
                // reaches onConfigLoaded instead of stopping here.
                ConfigEntity entity = new ConfigEntity();
                entity.setStatus(0);
                onConfigLoaded(entity);
            }
        });
    }

    private void onConfigLoaded(ConfigEntity entity) {
        // The ringtone starts in both branches, and its return value is the delay in milliseconds
        // before the camera opens when no ad is shown. When an ad is shown, only the back key
        // leads on to the camera.
        int delayToStartCamera = new RingUtil().playRandomRingtone(this, false);
        if (entity.isOpenAd()) {
            showAd(entity.getUrl(), entity.getPicUrl());
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    goToCamera();
                }
            }, delayToStartCamera);
        }

    }

    // Scales the 640x960 welcome image to cover the screen, cropping the overflow.
    private void adjustImageLayout() {

        welcomeImage = findViewById(R.id.imageview_welcome);
        // A ratio below 2/3 means the screen is narrower than the image, and above 2/3 means it is
        // wider. At exactly 2/3 neither branch runs, and the image keeps its layout size.
        double screenRatio = (double) screenWidth / (double) screenHeight;
        // Example for 720x1440: the ratio is 0.5, so the height becomes 1440 and the width becomes
        // 1440/960*640 = 960. The margin is (960-720)/2 = 120, which crops 120 px from each side.
        if (2 / (double) 3 > screenRatio) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) welcomeImage.getLayoutParams();
            params.height = screenHeight;
            params.width = (int) ((double) screenHeight / 960.0 * 640.0);
            // The cast applies before the division by 2, so an odd overflow loses half a pixel to
            // integer rounding.
            int margin = (int) ((double) screenHeight / 960.0 * 640.0 - screenWidth) / 2;
            params.leftMargin = -margin;
            params.rightMargin = -margin;
            welcomeImage.setLayoutParams(params);
        } else if (screenRatio > 2 / (double) 3){
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) welcomeImage.getLayoutParams();
            params.width = screenWidth;
            params.height = (int) ((double) screenWidth / 640.0 * 960.0);
            int margin = (int) ((double) screenWidth / 640.0 * 960.0 - screenHeight) / 2;
            params.topMargin = -margin;
            params.bottomMargin = -margin;
            welcomeImage.setLayoutParams(params);
        }
    }

    private void loadScreenSize() {
        screenWidth = DeviceHelper.getScreenWidth(this);
        screenHeight = DeviceHelper.getScreenHeight(this);
    }

    final void goToCamera() {
        Intent intent = new Intent(this, CameraActivity.class);
        startActivity(intent);
        // Finishing removes the welcome screen from the back stack, so leaving the camera does not
        // return here.
        finish();
    }

    private void showAd(String openLinkUrl, String imageUrl) {
        // The fragment is created only once, so a later call reuses the first link and image URLs.
        if (adFragment == null) {
            adFragment = AdFragment.newInstance(openLinkUrl, imageUrl);
        }
        // The config reply may arrive after the screen's state was saved (sent to the background),
        // so the ad is committed even then and shows when the screen comes back.
        getFragmentManager().beginTransaction().replace(R.id.layout_ad, adFragment).commitAllowingStateLoss();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here. With no ad shown it does nothing; with an ad shown, the ad
        // is removed and the camera opens 200 ms later.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (adFragment != null && adFragment.isAdded()) {
                getFragmentManager().beginTransaction().remove(adFragment).commit();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        goToCamera();
                    }
                }, 200);
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }
}
