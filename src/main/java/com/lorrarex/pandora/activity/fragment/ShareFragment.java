/*
 * Shows a share overlay built from a bitmap and a file path passed in the arguments. Tapping the
 * overlay removes it. Each of the five buttons inside shareVideoContainer passes the clicked view
 * to shareTo. shareTo tells the host activity that sharing has started, removes the overlay and
 * picks a share call by view id. The platform listener ends the share state on completion, error
 * or cancel, using the host field stored in shareTo.
 */
package com.lorrarex.pandora.activity.fragment;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.lorrarex.pandora.R;
import com.lorrarex.pandora.activity.BaseActivity;
import com.lorrarex.pandora.share.ShareUtils;

import java.util.HashMap;

public class ShareFragment extends Fragment {

    /**
     * These keys must match the ones the creator of this fragment uses when it builds the
     * arguments bundle.
     */
    public static String shareBitmapKey = "shareBitmap";
    public static String bitmapPathKey = "bitmapPath";

    private Bitmap shareBitmap;
    private String bitmapPath;
    public boolean shareInProgress = false;
    /**
     * Set in shareTo and read later by the listener callbacks, so it must be assigned before any
     * share starts.
     */
    private BaseActivity host;

    View shareVideoContainer;

    public View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_share, container, false);
        // Injection must come before bindShareButtons, which searches inside shareVideoContainer.
        ButterKnife.inject(this, rootView);

        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissOnClick(v);
            }
        });

        readArguments();

        bindShareButtons();

        return rootView;
    }

    final void dismissOnClick(View v) {
        // Only clicks that no child button handles reach the root view and close the overlay.
        getFragmentManager().beginTransaction().remove(this).commit();
    }

    private void readArguments() {
        // The bitmap is read as a Parcelable, so the arguments must hold it under shareBitmapKey.
        shareBitmap = getArguments().getParcelable(shareBitmapKey);
        bitmapPath = getArguments().getString(bitmapPathKey);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.reset(this);
    }

    private void bindShareButtons() {
        // Each button is looked up inside shareVideoContainer, so all five ids must be descendants
        // of share_video_layout.
        ButterKnife.findById(shareVideoContainer, R.id.wechat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onWechatClick(v);
            }
        });

        ButterKnife.findById(shareVideoContainer, R.id.moment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMomentClick(v);
            }
        });

        ButterKnife.findById(shareVideoContainer, R.id.weibo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onWeiboClick(v);
            }
        });

        ButterKnife.findById(shareVideoContainer, R.id.qq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onQqClick(v);
            }
        });

        ButterKnife.findById(shareVideoContainer, R.id.qzone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onQzoneClick(v);
            }
        });


    }

    /**
     * Each of these wrappers forwards the clicked view unchanged, and shareTo tells the platforms
     * apart by the view's id.
     */
    final void onWechatClick(View v) {
        shareTo(v);
    }

    final void onMomentClick(View v) {
        shareTo(v);
    }

    final void onWeiboClick(View v) {
        shareTo(v);
    }

    final void onQqClick(View v) {
        shareTo(v);
    }

    final void onQzoneClick(View v) {
        shareTo(v);
    }

    private void shareTo(View v) {
        host = (BaseActivity) getActivity();
        host.onShareStart();
        // The fragment is removed before sharing starts; the share callbacks, which may come after
        // that, end the share state in the host kept above.
        getFragmentManager().beginTransaction().remove(this).commit();
        // The qq and qzone ids match no share case, so those buttons end the share state at once
        // and only dismiss the overlay.
        switch (v.getId()) {
            case R.id.wechat:
                // Only the file path is passed here, not the bitmap read from the arguments.
                ShareUtils.shareWechat(getActivity(), "", "", "", bitmapPath, platformListener);
                break;
            case R.id.moment:
                ShareUtils.shareWechatMoments(getActivity(), "杀马特相机", "", "http://www.sharecamera.example", bitmapPath, platformListener);
                break;
            case R.id.weibo:
                ShareUtils.shareWeibo(getActivity(), "杀马特相机", "杀马特相机", "http://www.sharecamera.example", bitmapPath, platformListener);
                break;
            default:
                host.onShareFinish();
                break;

        }
    }

    /**
     * All three outcomes call onShareFinish, so the host's share state ends however the platform
     * responds.
     */
    PlatformActionListener platformListener = new PlatformActionListener() {
        @Override
        public void onComplete(Platform platform, int action, HashMap<String, Object> hashMap) {
            host.onShareFinish();
        }

        @Override
        public void onError(Platform platform, int action, Throwable throwable) {
            host.onShareFinish();
        }

        @Override
        public void onCancel(Platform platform, int action) {
            host.onShareFinish();
        }
    };

    public enum AppType {
        WECHATGIF, WECHAT, MOMENT, WEIBO, QQ, QZONE
    }
}
