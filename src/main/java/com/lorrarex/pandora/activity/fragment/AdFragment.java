/*
 * Shows a single ad: an image loaded from a URL, plus a button that opens a link. newInstance
 * stores both URLs in the fragment arguments. onCreateView records an analytics event, inflates
 * the layout and binds the views, then reads the arguments and configures the views, in that
 * order, because setupViews needs both the views and the URLs. onDestroyView clears the view
 * bindings.
 */
package com.lorrarex.pandora.activity.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.lorrarex.pandora.R;
import com.lorrarex.pandora.imagehandle.LruImageCache;
import com.lorrarex.pandora.net.HttpRequest;
import com.umeng.analytics.MobclickAgent;

public class AdFragment extends Fragment {

    /**
     * These fields are package-visible so that the generated injector can assign them.
     */
    NetworkImageView adImage;
    Button lookButton;
    RelativeLayout bgLayout;
    private String linkUrl;
    private String imageUrl;

    public static AdFragment newInstance(String linkUrl, String imageUrl) {
        AdFragment adFragment = new AdFragment();
        Bundle bundle = new Bundle();
        bundle.putString(linkUrlKey, linkUrl);
        bundle.putString(imageUrlKey, imageUrl);
        adFragment.setArguments(bundle);
        return adFragment;
    }

    /**
     * These keys link newInstance to readArguments, so both sides must use the same key.
     */
    public static String linkUrlKey = "LINK_URL";
    public static String imageUrlKey = "IMAGE_URL";

    public View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MobclickAgent.onEvent(getActivity(), "ad_show");
        rootView = inflater.inflate(R.layout.fragment_ad, container, false);
        ButterKnife.inject(this, rootView);
        readArguments();
        setupViews();
        return rootView;
    }

    private void setupViews() {
        // The image is loaded through the shared request queue and the LRU image cache.
        adImage.setImageUrl(imageUrl, new ImageLoader(HttpRequest.getRequestQueue(getActivity()), LruImageCache.getInstance()));
        // The lookup starts at lookButton itself, and since its id is button_look it returns that
        // same button.
        ButterKnife.findById(lookButton, R.id.button_look).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openLink(view);
            }
        });
    }

    final void openLink(View view) {
        Intent intent = new Intent();
        // Uses the standard view action, so the system chooses which app handles the link.
        intent.setAction("android.intent.action.VIEW");
        Uri openLinkUrl = Uri.parse(linkUrl);
        intent.setData(openLinkUrl);
        startActivity(intent);
    }

    private void readArguments() {
        linkUrl = getArguments().getString(linkUrlKey);
        imageUrl = getArguments().getString(imageUrlKey);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.reset(this);
    }
}
