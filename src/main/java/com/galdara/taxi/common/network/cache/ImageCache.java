/*
 * Fetches driver photos on demand and keeps decoded bitmaps in memory keyed by driver id.
 * requestImage sends one OrderDriverPhotoQueryApi command per id at a time through the calling
 * activity, decodes the Base64 JPEG on success, stores it and notifies the single registered
 * listener, while get reads what is stored. mInProcessRequests is the shared state that blocks
 * duplicate requests until the callback's complete step clears the id.
 */
package com.galdara.taxi.common.network.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.LruCache;

import com.galdara.taxi.BaseActivity;
import com.galdara.taxi.common.api.NetworkCommands;
import com.galdara.taxi.common.api.Request;
import com.galdara.taxi.common.api.Response;
import com.galdara.taxi.common.utils.stubs.CallbackStub;
import com.galdara.taxi.models.UserInfo;

import java.util.HashSet;
import java.util.Set;

public class ImageCache {

    private LruCache<Integer, Bitmap> mCarPhotoCache;

    private static ImageCache mInstance;

    private Set<Integer> mInProcessRequests;

    private OnImageReceivedListener mOnImageReceivedListener;

    public static ImageCache getInstance(){
        if (mInstance==null){
            mInstance = new ImageCache();
        }
        return mInstance;
    }

    private ImageCache(){
        // LruCache's default sizeOf counts each bitmap as 1, so at most 20 photos are kept and the
        // least recently used is evicted first.
        mCarPhotoCache = new LruCache<Integer, Bitmap>(20);
        mInProcessRequests = new HashSet<>();
    }

    public Bitmap get(int driverId){
        return mCarPhotoCache.get(driverId);
    }

    /**
     * Only one listener is held; setting another replaces it, and null stops notifications.
     */
    public void setOnImageReceivedListener(OnImageReceivedListener onImageReceivedListener){
        mOnImageReceivedListener = onImageReceivedListener;
    }
    public void requestImage(BaseActivity activity, final int driverId){
        // Only an in-flight request for the id blocks a new one; a photo already cached does not,
        // and a blocked call gets no callback of its own.
        if (!mInProcessRequests.contains(driverId)){
            final UserInfo userInfo = UserInfo.getInstance(activity);
            Request.OrderDriverPhotoQueryRequest request = new Request.OrderDriverPhotoQueryRequest(userInfo, driverId);
            mInProcessRequests.add(driverId);
            activity.dispatchCommand(new NetworkCommands.OrderDriverPhotoQueryApi(userInfo, request), new CallbackStub<Response.OrderDriverPhotoQueryResponse>(){
                @Override
                public void onSuccess(Response.OrderDriverPhotoQueryResponse response) {
                    if (response.Response!=null && response.Response.PhotoJpegBase64!=null) {
                        // A decode failure leaves photo null, and then nothing is kept or shown.
                        byte[] decodedByte = Base64.decode(response.Response.PhotoJpegBase64, Base64.DEFAULT);
                        Bitmap photo = BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
                        if (photo == null) return;
                        mCarPhotoCache.put(driverId, photo);
                        if (mOnImageReceivedListener!=null)
                            mOnImageReceivedListener.onImageReceived(photo, driverId);
                    }
                }

                @Override
                public void complete() {
                    super.complete();
                    // Clearing the id lets a later requestImage for the same driver send a new
                    // request.
                    mInProcessRequests.remove(driverId);
                }
            });
        }
    }

    public interface OnImageReceivedListener{
        void onImageReceived(Bitmap photo, int driverId);
    }
}
