/*
 * Shows a full-screen image ad over a Unity activity. showAds packs two URLs into an Intent and
 * starts this activity, and onCreate reads them back and builds a RelativeLayout holding the image
 * and a close button. The image view is handed to a background pgnetutility task, which downloads
 * the bitmap and sets it later. Tapping the image opens the second URL in a viewer and closes the
 * ad, while tapping the close button only closes it.
 */
package com.eltatra.pgsdk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayerActivity;

import java.io.IOException;

/**
 * 광고 창입니다.
 */
public class pgadsactivity extends UnityPlayerActivity {

    /**
     * Filled from the "loadUrl" and "jumpUrl" extras in onCreate, and null when the starting
     * Intent lacks them.
     */
    public String loadUrl;
    public String jumpUrl;

    private RelativeLayout layout;
    private ImageButton closeImageButton;
    private ImageView adsView;
    /**
     * Static, so it holds only the most recently started download task.
     */
    private static pgnetutility mTask;

    /**
     * 광고창 표시창입니다.
     * @param context  함수의 컨텍스트입니다.
     * @param inLoadUrl 로드 URL입니다.
     * @param inJumpUrl 점프 URL입니다.
     */
    public static void showAds(Context context,String inLoadUrl,String inJumpUrl){
        // These extra keys must match the ones read back in onCreate.
        Intent myintent = new Intent(context,pgadsactivity.class);
        myintent.putExtra("loadUrl", inLoadUrl);
        myintent.putExtra("jumpUrl", inJumpUrl);
        context.startActivity(myintent);
    }
    /**
     * 창입니다.
     * @param savedInstanceState 아이템 저장이 되었습니다면, 이 파라미터에 제출 하십시오. 그렇지 않으면null이 됩니다.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent myintent = getIntent();
        loadUrl = myintent.getStringExtra("loadUrl");
        jumpUrl = myintent.getStringExtra("jumpUrl");
        layout = new RelativeLayout(getApplicationContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(params);

        // 创建ImageView.
        adsView = new ImageView(getApplicationContext());
        adsView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
        // 加入关闭按钮.
        closeImageButton = new ImageButton(getApplicationContext());
        // The 50 by 50 size is in pixels, not density-independent units.
        closeImageButton.setLayoutParams(new LinearLayout.LayoutParams(50, 50));
        closeImageButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                finish();
            }
        });
        // If the asset cannot be opened or decoded, the button stays without an image but still
        // closes the activity when tapped.
        Bitmap closeBitmap = null;  
        try {
            closeBitmap = BitmapFactory.decodeStream(getApplicationContext().getAssets().open("PGRes/ads_close.png"));
        } catch (IOException e) {
            pgdebugutility.e("load bit map error", e.toString());
        }  
        if(closeBitmap != null)
        {
            closeImageButton.setImageBitmap(closeBitmap);
        }

        // Returns at once, and the bitmap is set later on the UI thread when the task finishes.
        getBitmapFromUrl(loadUrl, adsView);
        // 设置点击跳转
        adsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // jumpUrl comes straight from the Intent extra and is parsed as given.
                Uri content_url = Uri.parse(jumpUrl);
                intent.setData(content_url);
                startActivity(intent);
                finish();
            }
        });


        // The button is added after the image, so it is drawn over the image's top-left corner.
        layout.addView(adsView);
        layout.addView(closeImageButton);
        setContentView(layout);
    }

    /**
     * Bitmap格式に変換
     * @param imgUrl  URL
     * @param adsView  ImageView
     */

    private void getBitmapFromUrl(String imgUrl, ImageView adsView) {
        // A new task is created each time, because an AsyncTask instance can be executed only
        // once.
        mTask = new pgnetutility();
        mTask.execute("load_bitmap",imgUrl, adsView);
    }
}
