/*
 * Shows nearby users as head images that pop onto a radar view one at a time, over a map of the
 * device's area, and lets the user step through them and open a chat. onCreate binds views and
 * requests a random page of nearby users. handleNearbyResult fills nearbyUsers, starts the map
 * load and schedules scanRunnable on handler. Each scan step loads one head and adds it to
 * radarLayout once its image arrives, tagged with its NearbyUser. index, maxIndex, currentIndex
 * and zoomedHeadView are shared by the scan, clicks and the pre and next buttons, and resetRadar
 * must run before a new scan so that pending steps are cancelled and the counters restart.
 */
package com.cydero.seeklove2;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.cj.lib.app.net.NetworkClient.RequestParams;
import com.cj.lib.app.net.NetworkClient.ResultCallback;
import com.cj.lib.app.util.Logger;
import com.cj.xinhai.show.pay.common.PayEventReporter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cydero.seeklove2.application.LokApp;
import com.cydero.seeklove2.bean.NearbyUser;
import com.cydero.seeklove2.util.AppConfig;
import com.cydero.seeklove2.util.AppHelper;
import com.cydero.seeklove2.util.ImageUtil;
import com.cydero.seeklove2.util.UiUtils;
import com.cydero.seeklove2.widget.RandomLayout;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RadarActivity extends BaseActivity implements View.OnClickListener, RandomLayout.ChildClickListener {

    private RandomLayout radarLayout;
    /**
     * Position of the next user scanRunnable will add; resetRadar sets it back to 0.
     */
    private int             index      = 0;
    /**
     * Side of each radar head in pixels, also passed to RandomLayout.setArea as the item size.
     */
    private int headSize = UiUtils.dpToPx(50.0F);
    private List<NearbyUser> nearbyUsers;
    private Handler handler = new Handler();
    private View cardView;
    private View            userLayout;
    private ImageView       bigHeadView;
    private TextView        ageView;
    private ImageView       preButton;
    private ImageView       nextButton;
    private ImageView       chatButton;
    /**
     * Position of the most recently scheduled head; the next button and the chat check never go
     * beyond it.
     */
    private int             maxIndex;
    private int             currentIndex; //当前点击的用户索引
    private ImageView       mapView;
    /**
     * Head currently shown at full size; zoomInChildAt shrinks it back to 0.6 before enlarging
     * another.
     */
    private ImageView       zoomedHeadView;
    private View            progressTipView;
    /**
     * Delay before the next scan step; it starts at 2000 ms and grows by 160 ms per head, so heads
     * are scheduled 2000, then 2160, then 2320 ms apart.
     */
    private int delayMillis = 2000;

    // 逐个添加附近用户头像，每次间隔递增
    private Runnable scanRunnable  = new Runnable() {

        @Override
        public void run() {
            // maxIndex takes the position being added and index moves on; with three users the
            // runs give maxIndex 0, 1 and 2, and index ends at 3, which stops the reposting.
            maxIndex = index++;
            final ImageView headView = new ImageView(RadarActivity.this);
            // The new head reaches loadHeadImage only through this weak reference, and the
            // listener checks it before using it.
            WeakReference<ImageView> reference = new WeakReference<>(headView);
            loadHeadImage(maxIndex, reference);
            Log.d("RadarActivity", "run: maxIndex=" + maxIndex + ",index=" + index);
            // Repost only while users remain, each time with a longer delay.
            if (index < nearbyUsers.size()) {
                delayMillis += 160;
                handler.postDelayed(this, delayMillis);
            }
        }
    };

    /**
     * Starts the image load for the user at position into the referenced head; the head is tagged
     * and added to radarLayout only when a non-null bitmap arrives, so a failed load leaves that
     * user off the radar.
     */
    private void loadHeadImage(int position, WeakReference<ImageView> headRef) {
        final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(headSize, headSize);
        final NearbyUser user = nearbyUsers.get(position);

        SimpleImageLoadingListener listener = new SimpleImageLoadingListener() {

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (null != loadedImage) {
                    startHeadAnimation();
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                super.onLoadingFailed(imageUri, view, failReason);
                Log.e("***", "tmpIndex == 0"
                                + " listener failed, failReason: " + failReason);
            }

            // Position 0 becomes the zoomed head and grows from 0.2 to 1.0 with overshoot and no
            // fill-after; every other head grows from 0.2 to 0.6, and fillAfter holds it at 0.6.
            private void startHeadAnimation() {
                ImageView headView = headRef.get();
                // The weakly held view may already be gone, in which case nothing is added.
                if (headView == null) {
                    return;
                }

                HeaderScaleType sType = HeaderScaleType.SmallToMiddle;
                Interpolator interpolator = null;
                boolean fillAfter = true;
                if (position == 0) {
                    zoomedHeadView = headView;
                    sType = HeaderScaleType.SmallToNormal;
                    fillAfter = false;
                    interpolator = new OvershootInterpolator();
                }
                headView.startAnimation(createScaleAnimation(sType, 800, fillAfter,interpolator));
                // The tag lets onChildClick and showAdjacentUser map a view back to its user and
                // find it again with findViewWithTag.
                headView.setTag(user);
                radarLayout.addView(headView, layoutParams);

            }

        };

        ImageUtil.displayImageWithProcessor(user.getHead_image(), headRef.get(),
            R.drawable.ic_user_nophoto, listener);
    }

    /**
     * Static and holding only a weak activity reference, so a pending image load does not keep the
     * activity alive; on a loaded bitmap it pops the big head from 0.2 to full size and shows the
     * user's age.
     */
    private static class AgeLoadListener extends SimpleImageLoadingListener {

        private NearbyUser            user;

        private WeakReference<RadarActivity> activityRef;

        public AgeLoadListener(NearbyUser user, RadarActivity activity) {
            this.user = user;
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (null == loadedImage || activityRef.get() == null) {
                return;
            }

            activityRef.get().bigHeadView.startAnimation(createScaleAnimation(
                    HeaderScaleType.SmallToNormal, 800, false, null));
            activityRef.get().ageView.setText(user.getAge());
        }
    }

    /**
     * Scale presets for createScaleAnimation: 0.2 to 1.0, 0.2 to 0.6 and 1.0 to 0.6.
     */
    private enum HeaderScaleType {
        SmallToNormal, SmallToMiddle, NormalToMiddle
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nearby_radar);
        pageName = "雷达";
        nearbyUsers = new ArrayList<>();
        radarLayout = (RandomLayout) findViewById(R.id.random_layout);
        cardView = findViewById(R.id.ll_nearby_user_card);
        progressTipView = findViewById(R.id.tv_radar_progress_tip);
        userLayout = findViewById(R.id.ll_nearby_user_layout);
        bigHeadView = (ImageView) findViewById(R.id.iv_nearby_user_big_head);
        mapView = (ImageView) findViewById(R.id.iv_radar_map);
        ageView = (TextView) findViewById(R.id.tv_age);
        chatButton = (ImageView) findViewById(R.id.btn_chat);
        preButton = (ImageView) findViewById(R.id.btn_pre);
        nextButton = (ImageView) findViewById(R.id.btn_next);
        preButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        chatButton.setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_refresh).setOnClickListener(this);
        // Waits for the first layout so that the real width and height are known, hands them to
        // setArea, then removes itself so it runs only once.
        radarLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                radarLayout.setArea(radarLayout.getWidth(), radarLayout.getHeight(), headSize);
                UiUtils.removeOnGlobalLayoutListener(radarLayout, this);
            }
        });


        loadNearbyUsers();

    }

    /**
     * Posts the session user's id and a random page number to the nearby endpoint; the reply goes
     * to handleNearbyResult.
     */
    private void loadNearbyUsers(){
        RequestParams params = new RequestParams();
        params.putString("uid", String.valueOf(UserSessionManager.getInstance().getUser().getId()));
        params.putString("page", randomPage());
        AppHelper.postApi("/app/index/nearby.php", params, new ResultCallback<JSONObject>() {

            @Override
            public void onResult(boolean success, JSONObject result) {
                handleNearbyResult(success, result);
            }
        });
    }

    /**
     * Acts only on success with code 200: it replaces nearbyUsers with the Gson-parsed data.msg
     * array, then loads the map and starts the scan if any users came back. A missing key throws
     * JSONException, which is printed, with the list already cleared.
     */
    private void handleNearbyResult(boolean success, JSONObject result){
        if(success){
            int code = result.optInt("code", -1);
            if(code == 200){
                try {
                    nearbyUsers.clear();
                    JSONObject data = result.getJSONObject("data");
                    JSONArray msgArray = data.getJSONArray("msg");
                    List<NearbyUser> users = new Gson().fromJson(msgArray.toString(), new TypeToken<List<NearbyUser>>() {}.getType());
                    for(int i=0, size=users.size(); i<size; i++){
                        nearbyUsers.add(users.get(i));
                    }
                    // The map loads even when no users came back.
                    loadRadarMap();
                    if (!nearbyUsers.isEmpty()) {
                        startRadarScan();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Uses the network provider's last known fix when that provider is enabled and has one;
     * otherwise it falls back to loadIpLocation.
     */
    private void loadRadarMap(){
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = locationManager.getProviders(true);
        if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if(location != null){
                // Longitude fills the first center slot and latitude the second.
                String url = String.format("http://" + AppConfig.mapHost + "/staticimage?center=%s,%s&width=600&height=800&zoom=11",
                        location.getLongitude(), location.getLatitude());
                Logger.debug("***", "location: "+ location);
                    ImageUtil.displaySimpleImage(url, mapView, 0);
            }else{
                Logger.debug("***", "location == null");
                loadIpLocation();
            }
        }else{
            Logger.debug("***", "location: no NETWORK_PROVIDER using IP");
            loadIpLocation();
        }
    }

    /**
     * Asks the map host to locate the device by IP with the session user's ak value and passes the
     * JSON reply to handleIpLocation.
     */
    private void loadIpLocation(){
        String url = String.format("http://" + AppConfig.mapHost + "/location/ip?ak=%s&coor=bd09ll",
                UserSessionManager.getInstance().getUser().getAk());
        AppHelper.getJson(url, null, new ResultCallback<JSONObject>() {

            @Override
            public void onResult(boolean success, JSONObject result) {
                handleIpLocation(success, result);
            }
        });

    }

    /**
     * Builds the static map URL from content.point x and y; if those keys are missing it shows a
     * fixed background image instead, and on a failed request it shows nothing.
     */
    private void handleIpLocation(boolean success, JSONObject result){
        if(success){
            String imageUrl = "";
            try {
                JSONObject loc = result.getJSONObject("content").getJSONObject("point");
                imageUrl = String.format("http://" + AppConfig.mapHost + "/staticimage?center=%s,%s&width=600&height=800&zoom=11",
                        loc.getString("x"), loc.getString("y"));
                showMapImage(imageUrl);
            } catch (JSONException e) {
                e.printStackTrace();
                showMapImage("http://image.radarapp.example/source/client/picture/bg_radar.png");
            }
        }
    }

    /**
     * Posts the display through handler, which was created with the activity, so the image view is
     * touched on that thread whatever thread the callback ran on.
     */
    private void showMapImage(final String imageUrl){
        handler.post(new Runnable() {
            @Override
            public void run() {
                ImageUtil.displaySimpleImage(imageUrl, mapView, 0);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Removes pending scan steps so that scanRunnable does not fire after the activity is
        // gone.
        resetRadar();
        super.onDestroy();
    }


    /**
     * Registers for head clicks and schedules the first scan step after delayMillis, which is 2000
     * ms after a reset.
     */
    private void startRadarScan() {
        radarLayout.setOnChildClickListener(this);
        handler.postDelayed(scanRunnable, delayMillis);
    }

    /**
     * Returns a page from 0 to 255, so each load or refresh may show a different set of users.
     */
    private String randomPage(){
        int page = new Random().nextInt(256);
        return String.valueOf(page);
    }

    /**
     * Shows the user card, sets currentIndex from the tagged user's position in nearbyUsers, loads
     * their big head with AgeLoadListener and enlarges the clicked head.
     */
    @Override
    public void onChildClick(View child) {
        userLayout.setVisibility(View.VISIBLE);
        progressTipView.setVisibility(View.GONE);
        cardView.setVisibility(View.VISIBLE);
        NearbyUser tag = (NearbyUser) child.getTag();
        currentIndex = nearbyUsers.indexOf(tag);
        AgeLoadListener listener = new AgeLoadListener(tag, this);
        ImageUtil.displayImageWithProcessor(tag.getHead_image(), bigHeadView,
                                            R.drawable.ic_user_nophoto, listener);
        zoomInChildAt(child);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.btn_back:
            finish();
            break;
        case R.id.btn_refresh:
            // Refresh cancels the scan, clears the radar and the card, zeroes the counters that
            // resetRadar leaves alone, and loads a new random page.
            resetRadar();
            progressTipView.setVisibility(View.VISIBLE);
            cardView.setVisibility(View.INVISIBLE);
            bigHeadView.setImageDrawable(null);
            currentIndex = 0;
            maxIndex = 0;
            loadNearbyUsers();
            break;
        case R.id.btn_pre:
            showAdjacentUser(true);
            break;
        case R.id.btn_chat:
            // Only users already scheduled on the radar can be chatted with; the user goes to
            // ChatActivity as a serializable extra.
            if(currentIndex <= maxIndex){
                NearbyUser tag = nearbyUsers.get(currentIndex);
                Bundle bundle = new Bundle();
                bundle.putSerializable("nearbyUser", tag);
                UiUtils.startActivity(this, ChatActivity.class, bundle);
                PayEventReporter.logEvent(LokApp.getInstance(),"RadarActivity_chat","附近的人聊天");
            }
            break;
        case R.id.btn_next:
            showAdjacentUser(false);
            break;

        default:
            break;
        }
    }

    /**
     * Moves currentIndex one step within 0 to maxIndex and returns without change at either end;
     * at 0, pre does nothing.
     */
    private void showAdjacentUser(boolean pre){
        if(pre && currentIndex > 0){
            currentIndex--;
        }else if(!pre && currentIndex < maxIndex){
            currentIndex++;
        }else{
            return;
        }
        NearbyUser tag = nearbyUsers.get(currentIndex);
        AgeLoadListener listener = new AgeLoadListener(tag, this);
        ImageUtil.displayImageWithProcessor(tag.getHead_image(), bigHeadView,
                                            R.drawable.ic_user_nophoto, listener);
        // The head is found by its tag; if it was never added, findViewWithTag returns null and
        // zoomInChildAt returns early.
        zoomInChildAt(radarLayout.findViewWithTag(tag));
    }

    /**
     * Clears the scan state; maxIndex and currentIndex are reset by the refresh branch, not here.
     */
    private void resetRadar(){
        index = 0; // 下一个头像索引
        delayMillis = 2000;
        zoomedHeadView = null;
        handler.removeCallbacks(scanRunnable);
        radarLayout.reset();
        userLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Zooms the child at a position in radarLayout, whose order follows the order in which head
     * images finished loading rather than list order.
     */
    public void zoomInChildAtIndex(int index) {
        View child = radarLayout.getChildAt(index);
        zoomInChildAt(child);
    }

    /**
     * Shrinks the previous zoomed head to 0.6, makes child the zoomed head and reloads its image
     * so that the 0.2 to 1.0 overshoot plays once a bitmap arrives; the listener reads
     * zoomedHeadView when the load finishes.
     */
    public void zoomInChildAt(View child) {
        if (child == null) {
            return;
        }
        if (zoomedHeadView != null) {
            zoomedHeadView.startAnimation(createScaleAnimation(HeaderScaleType.NormalToMiddle, 500,
                    true,null));
        }

        zoomedHeadView = (ImageView) child;
        final NearbyUser tag = (NearbyUser) child.getTag();
        SimpleImageLoadingListener listener = new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (null != loadedImage) {
                    zoomedHeadView
                        .startAnimation(createScaleAnimation(HeaderScaleType.SmallToNormal, 800,
                                false,new OvershootInterpolator()));
                }
            }
        };
        ImageUtil.displayImageWithProcessor(tag.getHead_image(), zoomedHeadView,
                R.drawable.ic_user_nophoto, listener);
    }


    /**
     * Builds a scale around the view's center for the given preset; fill-after keeps the end
     * scale, otherwise the view returns to its normal size. It returns null only when type is
     * null.
     */
    private static Animation createScaleAnimation(HeaderScaleType type, int durationMillis,
                                                  boolean enableFillAfter,
                                                  Interpolator interpolator) {
        ScaleAnimation zoomAnimation = null;
        if (type == HeaderScaleType.SmallToNormal) {
            zoomAnimation = new ScaleAnimation(0.2f, 1.0f, 0.2f, 1.0f, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        } else if (type == HeaderScaleType.SmallToMiddle) {
            zoomAnimation = new ScaleAnimation(0.2f, 0.6f, 0.2f, 0.6f, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        } else if (type == HeaderScaleType.NormalToMiddle) {
            zoomAnimation = new ScaleAnimation(1.0f, 0.6f, 1.0f, 0.6f, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        }
        if(zoomAnimation == null){
            return null;
        }
        zoomAnimation.setDuration(durationMillis);
        if (enableFillAfter) {
            zoomAnimation.setFillAfter(true);
            zoomAnimation.setFillEnabled(true);
        }
        if(interpolator != null){
            zoomAnimation.setInterpolator(interpolator);
        }
        return zoomAnimation;
    }
}
