/*
 * Runs one HTTP GET off the UI thread. doInBackground takes a mode string, a URL and, in
 * "load_bitmap" mode, an ImageView. doRequest then decodes the response into a Bitmap or reads its
 * first line of text. The outcome is passed through the ret field rather than the returned String,
 * and onPostExecute on the UI thread puts the bitmap into the view and logs the result.
 */
package com.eltatra.pgsdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

/**
 * ネット
 */
public class pgnetutility extends AsyncTask<Object, String, String> {

  /**
   * Set by doRequest, and stays null if the request throws.
   */
  Object ret = null;
  String method  = "";
  ImageView adsView = null;

  // 非同期で実行する処理
  @Override
  public String doInBackground(Object... params) {
    try {
      method = (String)params[0];
      String reqUrl = (String)params[1];
      pgdebugutility.d("http Request",reqUrl);
      switch(method){
        case "load_bitmap":
        adsView = (ImageView)params[2];
        ret = doRequest(reqUrl);
        break;
        default:
        ret = doRequest(reqUrl);
        break;
      }



    } catch (IOException e) {
       e.printStackTrace();
    }
    // Always null, because onPostExecute reads ret instead.
    return null;

  }

  // doInBackgroundメソッド内で処理終了後に実行する処理
  @Override
  public void onPostExecute(String result) {
    super.onPostExecute(result);
    if(method == "load_bitmap")
    {
      // If the download failed, ret is null and the view is left without an image.
      adsView.setImageBitmap((Bitmap)ret);
      adsView.invalidate();
    }
    if(ret != null){
      pgdebugutility.d("http Ret",ret.toString());
    }
  }

  private Object doRequest(String url) throws  IOException{
    URL reqUrl = new URL(url);
    URLConnection dc = reqUrl.openConnection();
    // Both the connect and the read wait are capped at 10000 ms, and a timeout throws out of
    // doRequest so ret stays null.
    dc.setConnectTimeout(10000);
    dc.setReadTimeout(10000);
    BufferedReader reader;
    if(method == "load_bitmap")
    {
      InputStream in = dc.getInputStream();
      ret = BitmapFactory.decodeStream(in);
      in.close();
    }
    else{
      reader = new BufferedReader(new InputStreamReader(dc.getInputStream()));
      // Only the first line of the response body is kept.
      ret = reader.readLine();
      reader.close();
    }
    return ret;
  }
}
