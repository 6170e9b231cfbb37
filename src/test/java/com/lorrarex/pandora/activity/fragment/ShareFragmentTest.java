package com.lorrarex.pandora.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.FragmentManager;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.lorrarex.pandora.R;
import com.lorrarex.pandora.activity.BaseActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareFragmentTest {

    public static class Host extends BaseActivity {
        final StringBuilder log = new StringBuilder();

        @Override
        public void onShareStart() {
            log.append('S');
            super.onShareStart();
        }

        @Override
        public void onShareFinish() {
            log.append('F');
            super.onShareFinish();
        }
    }

    @Test
    public void buttonsShareThroughHostAndDismiss() throws Exception {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        File image = new File(host.getExternalFilesDir(null), "share.png");
        Files.copy(Paths.get("stubs/host/scene-face.png"), image.toPath(), StandardCopyOption.REPLACE_EXISTING);
        FragmentManager fm = host.getFragmentManager();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true));
        ShareFragment wechat = null;
        try {
            for (int id : new int[] {R.id.wechat, R.id.moment, R.id.weibo, R.id.qq, R.id.qzone, 0}) {
                ShareFragment f = new ShareFragment();
                Bundle args = new Bundle();
                args.putParcelable(ShareFragment.shareBitmapKey, BitmapFactory.decodeFile(image.getPath()));
                args.putString(ShareFragment.bitmapPathKey, image.getPath());
                f.setArguments(args);
                fm.beginTransaction().add(android.R.id.content, f).commit();
                fm.executePendingTransactions();
                (id == 0 ? f.rootView : f.rootView.findViewById(id)).performClick();
                fm.executePendingTransactions();
                assertFalse(f.isAdded());
                wechat = wechat == null ? f : wechat;
            }
            // a platform that reports after the overlay is gone still ends the share state
            wechat.platformListener.onCancel(null, 0);
        } finally {
            System.setOut(stdout);
        }
        // QQ and QZone only dismiss, ending the share state they started
        assertEquals("SFSFSFSFSFF", host.log.toString());
        String[] shared = Arrays.stream(out.toString().split("\n"))
                .filter(line -> line.startsWith("ShareSDK")).toArray(String[]::new);
        assertEquals(3, shared.length);
        String[] names = {"Wechat", "WechatMoments", "SinaWeibo"};
        for (int i = 0; i < names.length; i++) {
            assertTrue(shared[i].startsWith("ShareSDK " + names[i] + ":")
                    && shared[i].endsWith("image=" + image.getPath()));
        }
    }
}
