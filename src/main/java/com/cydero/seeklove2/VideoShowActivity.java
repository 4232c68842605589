/*
 * Shows one video's detail page: the uploader's profile, play and flower counts, and the list of
 * users who sent flowers. From here the viewer can play the video, unlock it with a flower, open
 * the uploader's profile or ask for a date. onCreate reads the video id, binds the views, then
 * chains two requests: the video info answer fills videoOwner, and only then is the gift list
 * requested, whose answer builds either watcher rows or a placeholder. The play and flower counts
 * shown are the larger of the server value and a per-video value kept through LokApp. A finished
 * download or an unlock writes the new value back there. Leaving the page returns the merged click
 * count and the video id as an activity result.
 */
package com.cydero.seeklove2;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cj.lib.app.net.NetworkClient;
import com.cj.lib.app.util.AppUtil;
import com.cj.xinhai.show.pay.common.PayEventReporter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cydero.seeklove2.application.LokApp;
import com.cydero.seeklove2.bean.User;
import com.cydero.seeklove2.bean.VideoOwner;
import com.cydero.seeklove2.bean.VideoWatcher;
import com.cydero.seeklove2.util.AppHelper;
import com.cydero.seeklove2.util.ImageUtil;
import com.cydero.seeklove2.util.UiUtils;
import com.cydero.seeklove2.util.VideoDownloader;
import com.cydero.seeklove2.widget.ColorfulTextView;
import com.cydero.seeklove2.widget.ConfirmDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoShowActivity extends BaseActivity implements View.OnClickListener, VideoDownloader.DownloadListener {

    /**
     * Id from the launching intent's "videoId" extra, -1 when absent. It is sent as "vid" in the
     * video, gift list and gift requests, and is the key for the locally kept counts.
     */
    private int videoId;

    private ProgressBar giftProgress;

    /**
     * Session preferences. getDateInfo caches each uploader's generated date place and publish
     * time here under the uploader's uid.
     */
    private SharedPreferences preferences;

    private RelativeLayout loadingLayout;

    private ImageButton backButton;
    private TextView titleView;

    private TextView videoTitle;
    private ImageView playButton;
    private ImageView frameImage;
    private TextView giveButton;
    private TextView playCountView;

    private ImageView headIcon;
    private TextView nickView;
    private TextView locationView;

    private ColorfulTextView conceptView;
    private ColorfulTextView purposeView;
    private ColorfulTextView ageView;
    private ColorfulTextView bustView;

    private TextView roseSumView;

    private TextView chatButton;
    private TextView checkButton;
    private LinearLayout watcherContainer;

    /**
     * Fetches the uploader's video. download is handed this activity, which implements
     * VideoDownloader.DownloadListener through onVideoSaved.
     */
    private VideoDownloader videoPlayer;

    /**
     * Gift senders parsed from the gift list answer. The list starts empty and is replaced
     * wholesale by the Gson result.
     */
    private List<VideoWatcher> watchers;
    /**
     * Parsed uploader details. It is null until the video info answer succeeds, which is why the
     * click handlers check it before use.
     */
    private VideoOwner videoOwner;

    /**
     * Footer row, added only when exactly 20 watchers are shown. When it exists, onGiftSent drops
     * the last watcher.
     */
    private View bottomView;
    /**
     * Placeholder shown when no flowers are listed. When non-null, onGiftSent hides it instead of
     * trimming the list.
     */
    private TextView emptyGiftView;

    /**
     * Order matters here: initViews must bind the views before loadVideoInfo, whose callback
     * writes into them. A missing "videoId" extra leaves -1, which is still sent to the server.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_show);
        videoId = getIntent().getIntExtra("videoId", -1);
        initViews();
        loadVideoInfo();
    }
    
    /**
     * Binds every view, colours the four profile labels, and registers click listeners for back,
     * play, chat and check only. The give button gets its listener later, in onGiftListLoaded. VIP
     * users never see the give button. The downloader, an empty watcher list and the session
     * preferences are created here so that later callbacks can use them.
     */
    private void initViews(){

        loadingLayout =  findViewById(R.id.progress_loading);
        giftProgress =  findViewById(R.id.pb_gift_list);

        backButton =  findViewById(R.id.header_img_btn_back);
        titleView =  findViewById(R.id.header_tv_title);
        videoTitle =  findViewById(R.id.tv_video_title);
        playButton =  findViewById(R.id.img_play);
        frameImage =  findViewById(R.id.img_frame);
        giveButton =  findViewById(R.id.tv_give);
        playCountView =  findViewById(R.id.tv_play_count);

        headIcon =  findViewById(R.id.img_icon);
        nickView =  findViewById(R.id.tv_nick);
        locationView =  findViewById(R.id.tv_location);

        conceptView =  findViewById(R.id.tv_concept);
        purposeView =  findViewById(R.id.tv_purpose);
        ageView =  findViewById(R.id.tv_age);
        bustView =  findViewById(R.id.tv_cup);

        roseSumView =  findViewById(R.id.tv_rose_sum);

        chatButton =  findViewById(R.id.tv_chat);
        checkButton =  findViewById(R.id.tv_check);

        watcherContainer =  findViewById(R.id.ll_watcher_container);

        conceptView.setTextColor(UiUtils.getColor(R.color.theme_color, this));
        purposeView.setTextColor(UiUtils.getColor(R.color.label_pink, this));
        ageView.setTextColor(UiUtils.getColor(R.color.label_blue, this));
        bustView.setTextColor(UiUtils.getColor(R.color.label_purple, this));

        titleView.setText("视频秀");

        backButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        chatButton.setOnClickListener(this);
        checkButton.setOnClickListener(this);

        if(UserSessionManager.getInstance().getUser().isVip()){
            giveButton.setVisibility(View.GONE);
        }

        videoPlayer = new VideoDownloader();

        watchers = new ArrayList<>();
        preferences = UserSessionManager.getInstance().getPrefs();
    }

    /**
     * Posts the current user's id and the video id. The answer goes to onVideoInfoLoaded, which
     * starts the gift list request, so the two requests never overlap.
     */
    private void loadVideoInfo() {

        NetworkClient.RequestParams params = new NetworkClient.RequestParams();
        params.putString("uid", String.valueOf(UserSessionManager.getInstance().getUser().getId()));
        params.putString("vid",""+videoId);

        AppHelper.postApi("/app/video/video_info.php", params, new NetworkClient.ResultCallback<JSONObject>() {
            @Override
            public void onResult(boolean success, JSONObject responseJson) {
            	onVideoInfoLoaded(success,responseJson);
            }
        });

    }

    /**
     * A network failure or a non-200 code ends here with a toast. The loading overlay then stays
     * up and the gift list is never requested.
     */
    private void onVideoInfoLoaded(boolean success, JSONObject json){

    	if(!success){
            UiUtils.showToast(this,"网络状态异常");
            return;
        }

    	if(json.optInt("code",-1) != 200){
    		UiUtils.showToast(this,json.optString("desc",""));
    		return;
    	}

        try {
            // getJSONObject throws when data or msg is missing. The catch below then logs it, and
            // the loading overlay stays.
            JSONObject dataJson = json.getJSONObject("data");
            JSONObject msg = dataJson.getJSONObject("msg");

            if(msg != null){
                // Gson maps the msg object's fields onto VideoOwner. The getters used below return
                // its raw string values, such as click and isbuy.
                videoOwner = new Gson().fromJson(msg.toString(),new TypeToken<VideoOwner>(){}.getType());

                if(videoOwner != null){

                    ImageUtil.displayImage(videoOwner.getThumb(),
                            frameImage, R.drawable.ic_photo_loading);
                    ImageUtil.displayImageWithDisplayer(videoOwner.getHead_image(),
                            headIcon, R.drawable.ic_head_loading);

                    videoTitle.setText(videoOwner.getTitle());

                    // The local click count is kept through LokApp and raised by onVideoSaved, so
                    // it can run ahead of the server value.
                    int countInLoc = LokApp.getInstance().getJsonInt(videoId,"click_count");
                    int countInCloud = Integer.parseInt(videoOwner.getClick());

                    // Shows whichever count is larger: local 12 and cloud 9 give "12次播放". parseInt
                    // throws NumberFormatException on a non-numeric click value.
                    playCountView.setText(Math.max(countInLoc,countInCloud)+"次播放");

                    nickView.setText(videoOwner.getNickname());

                    conceptView.setText(videoOwner.getIdea());
                    purposeView.setText(videoOwner.getPurpose());
                    ageView.setText(videoOwner.getAge()+"岁");
                    locationView.setText(videoOwner.getPlace());

                    String bust = videoOwner.getBust();

                    // An empty or null bust hides the label. layoutProfileLabels checks this
                    // visibility before resizing it.
                    if(TextUtils.isEmpty(bust)){
                        bustView.setVisibility(View.GONE);
                    }else{
                        bustView.setText(bust +"罩杯");
                    }

                    // Sex "2" picks the second sex drawable. Any other value, including null,
                    // falls to the first.
                    if("2".equals(videoOwner.getSex())){
                        nickView.setCompoundDrawables(UiUtils.getSexDrawable(this,2),null,null,null);
                    }else{
                        nickView.setCompoundDrawables(UiUtils.getSexDrawable(this,1),null,null,null);
                    }

                    // An already unlocked video ("1") gets no give button, matching what
                    // onGiftSent does after a purchase.
                    if("1".equals(videoOwner.getIsbuy())){
                        giveButton.setVisibility(View.GONE);
                    }
                    
                    // Runs after all label texts are set, because it measures them. The gift list
                    // is requested only once the owner is known, since showWatchers reads its
                    // send_gift_count.
                    layoutProfileLabels();
                    loadingLayout.setVisibility(View.GONE);

                    loadGiftList();
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * Sends the same parameters as the video info request. The answer goes to onGiftListLoaded.
     */
    private void loadGiftList() {

        NetworkClient.RequestParams params = new NetworkClient.RequestParams();
        params.putString("uid", String.valueOf(UserSessionManager.getInstance().getUser().getId()));
        params.putString("vid",""+videoId);

        AppHelper.postApi("/app/video/send_gift_list.php", params, new NetworkClient.ResultCallback<JSONObject>() {
            @Override
            public void onResult(boolean success, JSONObject responseJson) {
            	onGiftListLoaded(success,responseJson);
            }
        });

    }
    
    /**
     * Builds the watcher area from the gift list answer. A failure or a non-200 code shows the
     * placeholder and returns before the give button gets its click listener, so in that case the
     * give button does not respond.
     */
    private void onGiftListLoaded(boolean success, JSONObject json){

        if(!success||json.optInt("code",-1) != 200){
        	emptyGiftView = new TextView(this);
        	
        	emptyGiftView.setText("该视频暂时还没有收到过鲜花");
        	emptyGiftView.setGravity(Gravity.CENTER);
        	emptyGiftView.setTextColor(UiUtils.getColor(R.color.gray_text,this));
        	
        	// The 50 margins are raw pixels.
        	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        	params.setMargins(0,50,0,50);
        	params.gravity = Gravity.CENTER;
        	
        	emptyGiftView.setLayoutParams(params);
        	watcherContainer.addView(emptyGiftView);
        	
        	giftProgress.setVisibility(View.GONE);
            return;
        }

        try {
            // Result 1 with a non-empty msg array lists the senders. Result 1 with an empty array,
            // or result 3, shows the placeholder. Any other result adds nothing and leaves the
            // progress bar visible.
            JSONObject dataJson = json.getJSONObject("data");
            int result = dataJson.optInt("result",-1);

            if(result == 1 && dataJson.getJSONArray("msg").length() > 0){
                // getJSONArray throws when msg is absent. An empty array shows the placeholder, as
                // result 3 does.
                JSONArray msg = dataJson.getJSONArray("msg");
                if(msg != null && msg.length() > 0){

                   // Gson turns the array into VideoWatcher objects. Each carries a nested user
                   // whose avatar, nickname, city and sex fill one row.
                   watchers = new Gson().fromJson(msg.toString(),new TypeToken<List<VideoWatcher>>(){}.getType());

                   if(watchers != null){
                       showWatchers();
                   }

                }
            }else if(result == 3 || result == 1){
            	
            	// Same placeholder as the failure branch. It is stored in emptyGiftView so that
            	// onGiftSent can hide it.
            	emptyGiftView = new TextView(this);
            	
            	emptyGiftView.setText("该视频暂时还没有收到过鲜花");
            	emptyGiftView.setGravity(Gravity.CENTER);
            	emptyGiftView.setTextColor(UiUtils.getColor(R.color.gray_text,this));
            	
            	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            	params.setMargins(0,50,0,50);
            	params.gravity = Gravity.CENTER;
            	
            	emptyGiftView.setLayoutParams(params);
            	watcherContainer.addView(emptyGiftView);
            	
            	giftProgress.setVisibility(View.GONE);
            }
            
            // Reached after any result that parses without a JSONException. The give button
            // therefore becomes clickable whatever the result value was.
            giveButton.setOnClickListener(this);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends one inflated row per watcher in server order, then sets the flower total and hides
     * the progress bar.
     */
    private void showWatchers(){

    	int watcherCount = watchers.size();

        for(int i = 0; i < watcherCount; i++){

            View item = getLayoutInflater().inflate(R.layout.activity_video_watcher_item, null);

            ImageView headIcon = (ImageView) item.findViewById(R.id.img_watcher_icon);
            TextView nickView  = (TextView)  item.findViewById(R.id.tv_watcher_nick);
            TextView locationView = (TextView) item.findViewById(R.id.tv_watcher_location);

            VideoWatcher watcher = watchers.get(i);

            ImageUtil.displayImageWithDisplayer(watcher.getUser().getHead_image(),
                    headIcon, R.drawable.ic_head_loading);
            nickView.setText(watcher.getUser().getNickname());
            locationView.setText(watcher.getUser().getCity());

            if("2".equals(watcher.getUser().getSex())){
                nickView.setCompoundDrawables(UiUtils.getSexDrawable(this,2),null,null,null);
            }else{
                nickView.setCompoundDrawables(UiUtils.getSexDrawable(this,1),null,null,null);
            }

            watcherContainer.addView(item);

        }

        // Exactly 20 rows adds a footer; a list of 19 or 21 gets none. onGiftSent relies on the
        // footer being the last child.
        if(watcherCount == 20){
        	
            bottomView = getLayoutInflater().inflate(R.layout.activity_video_watcher_bottom,null);
            watcherContainer.addView(bottomView);
        }

        // The total is the larger of the local rose_count, written by onGiftSent, and the server's
        // send_gift_count. For example, 5 and 3 give 5.
        int localCount = LokApp.getInstance().getJsonInt(videoId,"rose_count");
        int serverCount = Integer.parseInt(videoOwner.getSend_gift_count());

        int maxCount = Math.max(localCount,serverCount);

        // The rose_sum string carries a "#*" marker, which is replaced by the total before the
        // text is rendered as HTML.
        String roseSumContent = getResources().getString(R.string.rose_sum).replace("#*",""+maxCount);
        roseSumView.setText(Html.fromHtml(roseSumContent));
        giftProgress.setVisibility(View.GONE);
    }

    /**
     * The give button reaches this handler only after onGiftListLoaded registers it. Chat needs
     * the owner loaded, because the date dialog reads its date condition.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.header_img_btn_back:
                finishWithResult();
                break;
            case R.id.img_play:
                onPlayClicked();
                break;
            case R.id.tv_give:
            	sendGift();
                break;
            case R.id.tv_chat:
                if(videoOwner != null) showDateDialog();
                break;
            case R.id.tv_check:
            	openUserDetails();
                break;
        }
    }
    
    /**
     * Opens the uploader's profile with the greeting flag off, using request code 0x24. Does
     * nothing before the video info has loaded.
     */
    private void openUserDetails() {
		if(videoOwner != null){
			Intent intent = new Intent(this, UserDetailsActivity.class);
			intent.putExtra("USER_ID", videoOwner.getUid());
			intent.putExtra("HI_FLAG", false);
			startActivityForResult(intent, 0x24);
		}
	}

	/**
	 * Decides how a play tap proceeds. VIPs play directly, subject to a network check. Others play
	 * only an unlocked video. Otherwise they spend a flower through sendGift if they hold one, or
	 * are offered the membership page.
	 */
	private void onPlayClicked(){
		
		boolean isVip = UserSessionManager.getInstance().getUser().isVip();

	    if(isVip){
	        // No network shows a toast, and Wi-Fi downloads at once. Any other network type asks
	        // first, and only option 1, continue, downloads.
	        if(AppUtil.getNetworkType(this) == AppUtil.NetWorkEnum.NETWORK_NONE){

	            UiUtils.showToast(this,"当前网络不可用！");

	        }else if(AppUtil.getNetworkType(this) == AppUtil.NetWorkEnum.NETWORK_WIFI){

	        	if(videoOwner != null){
	        		videoPlayer.download(this,videoOwner);
	        	}

	        }else{
	            new ConfirmDialog(this).setMsg("无可用WiFi，使用移动网络继续播放?")
	                    .setOptions(new String[]{"取消","继续播放"})
	                    .setListener(new ConfirmDialog.OnConfirmListener() {
	                        @Override
	                        public void onOptionSelected(int i) {
	                            if(i == 1 && videoOwner != null){
	                                videoPlayer.download(VideoShowActivity.this,videoOwner);
	                            }
	                        }
	                    }).show();
	        }
	    }else if(videoOwner != null){
	        if("1".equals(videoOwner.getIsbuy())){
	            videoPlayer.download(this, videoOwner);
	        }else{
	            // Holding at least one flower leads to the unlock confirmation instead of the
	            // purchase prompt.
	            if(UserSessionManager.getInstance().getUser().getGiftCount() > 0){
	               sendGift();
	            }else{
	                new ConfirmDialog(this).setMsg("开通会员或者购买鲜花即可解锁观看用户视频?")
	                        .setOptions(new String[]{"考虑一下","马上充值"})
	                        .setListener(new ConfirmDialog.OnConfirmListener() {
	                            @Override
	                            public void onOptionSelected(int i) {
	                            	if(i == 1){
	                                    Bundle data = new Bundle();
	                                    // orderFromType 25 tags this entry into the membership
	                                    // page. The date and no-flower prompts use 26 and 16.
	                                    data.putInt("orderFromType",25);
	                                    UiUtils.startActivity(VideoShowActivity.this,MembershipActivity.class,data);
	                            	}
	                            }
	                        }).show();
	            }
	
	        }
	    }

	}

    /**
     * Spends one flower to unlock the video after confirmation. With no flowers, it goes straight
     * to the recharge prompt. The request sends count 1 and type 1, with the uploader as receiver.
     */
    private void sendGift(){
    	
    	if(UserSessionManager.getInstance().getUser().getGiftCount()> 0){
    		
    		new ConfirmDialog(this).setMsg("消耗一朵鲜花，解锁该视频?")
            .setOptions(new String[]{"取消","解锁"})
            .setListener(new ConfirmDialog.OnConfirmListener() {
                @Override
                public void onOptionSelected(int i) {
                	if(i == 1){
                		
                		
                		PayEventReporter.logEvent(LokApp.getInstance(),"VideoShowActivity_paidflower","消耗鲜花解锁视频");
                		
                        NetworkClient.RequestParams params = new NetworkClient.RequestParams();
                        params.putString("uid",String.valueOf(UserSessionManager.getInstance().getUser().getId()));
                        params.putString("vid",""+videoId);
                        params.putString("receive_uid",videoOwner.getUid());
                        params.putString("count","1");
                        params.putString("type","1");
                		
                		// The loading dialog is dismissed at the start of the callback, on success
                		// or failure.
                		UiUtils.createLoadingDialog(VideoShowActivity.this).show();
                		
                		AppHelper.postApi("/app/user/send_gift.php", params, new NetworkClient.ResultCallback<JSONObject>() {
                            @Override
                            public void onResult(boolean success, JSONObject responseJson) {
                            	UiUtils.dismissLoadingDialog();
                            	// Failure and non-200 codes share one toast, and nothing is
                            	// changed locally.
                            	if(!success ||
                            			responseJson.optInt("code",-1) != 200){
                            		UiUtils.showToast(VideoShowActivity.this,"网络不太给力");
                            		return;
                            	}
                            	
								try {
									JSONObject dataJson = responseJson.getJSONObject("data");
									int result = dataJson.optInt("result",-1);
									
									// Result 1 replaces the local flower balance with the server's
									// user_gift_count and updates the page. Result 3 means too few
									// flowers. Other results do nothing.
									if(result == 1){
										
										JSONObject msgJson = dataJson.getJSONObject("msg");
										int count = msgJson.getInt("user_gift_count");
										
			                            UserSessionManager.getInstance().getUser().setGiftCount(count);
			                            
			                            onGiftSent();
			                            
									}else if(result == 3){
										showNoRoseDialog();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
                				
                			}
                		});

                	}
                }
            
            }).show();
    		
    	}else{
    		showNoRoseDialog();
    	}

    }

    /**
     * Shows the uploader's date requirements in a dialog. Condition texts are appended to whatever
     * text the layout already gives each view, and the publish place and date come from
     * getDateInfo. The "date her" button checks the current user's profile before anything is
     * sent.
     */
    private void showDateDialog(){

        VideoOwner.DateCondition condition = videoOwner.getDate_condition();
        
        Dialog dateDialog = new Dialog(this,R.style.DialogTheme);
        dateDialog.setCancelable(true);
        dateDialog.setContentView(R.layout.dialog_date_requirement);

        if(condition != null){
        	
        	String content = condition.getContent();
        	String site = condition.getSite();
        	String anyTips = condition.getTips();
        	
        	String[] dateInfo = getDateInfo();
        	
        	String publishPlace = dateInfo[0];
        	String publishTime = dateInfo[1];
        	
        	((TextView)dateDialog.findViewById(R.id.tv_date_content)).append(content);
        	((TextView)dateDialog.findViewById(R.id.tv_date_site)).append(site);
        	((TextView)dateDialog.findViewById(R.id.tv_date_any)).append(anyTips);
        	((TextView)dateDialog.findViewById(R.id.tv_date_place)).append(publishPlace);
        	((TextView)dateDialog.findViewById(R.id.tv_date_time)).append(publishTime);
        }
        
        dateDialog.findViewById(R.id.tv_date_her).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				User user = UserSessionManager.getInstance().getUser();
				
				// All three profile parts must be complete. Then VIPs send the invite and others
				// see the membership prompt. The dialog closes on every tap of this button.
				if(user.isCompleteContact() && user.isCompleteLivingPlace() && user.isCompleteDetails()){
					
					if(user.isVip()){
						sendDateInvite();
					}else{
						showVipDialog();
					}
					
	            }else{
	                showCompleteProfileDialog();
	            }

                dateDialog.dismiss();
				
			}
		});

        // The window attributes are changed after show(). The width becomes 90% of the screen
        // (1080 px gives 972), placed at the top with a vertical margin of 0.13 of the container
        // height.
        dateDialog.show();

        Window dialogWindow = dateDialog.getWindow();

        WindowManager.LayoutParams params = dialogWindow.getAttributes();
        params.width= (int) (getResources().getDisplayMetrics().widthPixels * 0.9);
        params.gravity = Gravity.TOP;
        params.verticalMargin = 0.13f;
        
        dialogWindow.setAttributes(params);

    }
    
    /**
     * Posts a date invite from the current user to the uploader behind a loading dialog, which
     * onDateInviteResult dismisses.
     */
    private void sendDateInvite(){
    	
    	NetworkClient.RequestParams params = new NetworkClient.RequestParams();
        params.putString("uid", String.valueOf(UserSessionManager.getInstance().getUser().getId()));
        params.putString("user_id", videoOwner.getUid());

        UiUtils.createLoadingDialog(this).show();
        
    	AppHelper.postApi("/app/date/invite.php",params,new NetworkClient.ResultCallback<JSONObject>(){

    		@Override
    		public void onResult(boolean success, JSONObject responseJson) {

    			onDateInviteResult(success,responseJson);
    			
    		}
    
    	});
    }
    
    /**
     * Always dismisses the loading dialog first. Only result 1 shows the success toast; other
     * results and parse errors are silent.
     */
    private void onDateInviteResult(boolean success, JSONObject json){
    	
    	UiUtils.dismissLoadingDialog();
    	
    	if(!success){
    		UiUtils.showToast(this,"网络状态不可用，请重新操作");
    	}else{
    		if(json.optInt("code",-1) != 200){
    			UiUtils.showToast(this,json.optString("desc","操作异常"));
    		}else{
    			
    			try {
					JSONObject dataJson = json.getJSONObject("data");
					int result = dataJson.optInt("result",-1);
					
					if(result == 1){
						UiUtils.showToast(this,"发起成功，可在我的约会中查看进展！！");
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
    			
    			
    			
    		}
    	}
    
    	
    }
    
    /**
     * Picks the counterpart word by the current user's sex: 1 gives the first entry, 2 the second.
     */
    private void showVipDialog(){
    	
        String[] users = { "美眉","帅哥"};
        
        int gender = UserSessionManager.getInstance().getUser().getSex();
        
        new ConfirmDialog(this).setMsg("只有会员才可以发起约会哦，赶紧开通会员，和周围的"+users[gender-1]+"开启浪漫的约会吧！")
        .setOptions(new String[]{"考虑一下","马上开通"})
        .setListener(new ConfirmDialog.OnConfirmListener() {
			
			@Override
			public void onOptionSelected(int i) {
				
				if(i == 1){
					
					Bundle data = new Bundle();
					data.putInt("orderFromType",26);
					UiUtils.startActivity(VideoShowActivity.this, MembershipActivity.class,data);
				}
				
			}
		}).show();
    }
    
    /**
     * Option 1 opens the personal page so the missing profile parts can be filled in.
     */
    private void showCompleteProfileDialog(){
    	
    	new ConfirmDialog(this).setMsg("真诚交友，您需要完整填写(待完善)的资料才可以约Ta哦~")
        .setOptions(new String[]{"先逛逛","完善资料"})
        .setListener(new ConfirmDialog.OnConfirmListener() {
			
			@Override
			public void onOptionSelected(int i) {
				
				if(i == 1){
					UiUtils.startActivity(VideoShowActivity.this,PersonalActivity.class,null);
				}
				
			}
		}).show();
    	
    }
    
    // Place and publish date of the owner's date offer, generated once and cached per owner uid.
    private String[] getDateInfo(){
    	
    	// Cached per uid. The first call generates a place and a date and stores them as JSON, and
    	// later calls return the same pair, so each uploader's dialog shows a stable publish place
    	// and date.
    	String infoJson = preferences.getString(videoOwner.getUid(),null);
    	// Index 0 holds the place and index 1 the date, as showDateDialog reads them.
    	String[] info = new String[2];
    	
    	if(infoJson == null){
    		
    		String time = randomPublishDate();
    		String place = randomCity();
    		
    		info[0] = place;
    		info[1] = time;
    		
    		try {
				JSONObject json = new JSONObject();
				json.put("publish_time",time);
				json.put("place",place);
				
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString(videoOwner.getUid(),json.toString());
				// apply writes asynchronously; the returned array does not wait for it.
				editor.apply();
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
    		
    	}else{
    		
    		try {
				JSONObject infoJsonObj = new JSONObject(infoJson);
				
				info[0] = infoJsonObj.getString("place");
				info[1] = infoJsonObj.getString("publish_time");
				
			} catch (JSONException e) {
				// A stored value that fails to parse yields a fresh random pair for this call
				// only. The unparsable value stays in preferences.
				e.printStackTrace();
				info[0] = randomCity();
				info[1] = randomPublishDate();
			}
    		
    	}
    	
    	return info;
    	
    }
    
    /**
     * Returns today minus zero to four whole days, since nextInt(5) returns 0 to 4. For example, 3
     * gives the date three days ago, formatted as year/month/day.
     */
    private String randomPublishDate(){
    	
    	Calendar calendar = Calendar.getInstance();
        long time = calendar.getTimeInMillis();
        
        time -= (24*60*60*1000) * new Random().nextInt(5);
        
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        
        Date randomDate = new Date(time);
        return sdf.format(randomDate);
        
    }
    
    /**
     * Picks a uniformly random entry from the message filter's address list. With an empty list,
     * it uses the filter's resolved city placeholder if that is non-empty, otherwise the fixed
     * default.
     */
    private String randomCity(){
    	
    	List<String> cities = LokApp.getInstance().getMessageFilter().getAddressList();
    	
    	int cityCount = cities.size();
    	
    	String city = "待定";
    	
    	if(cities != null && cityCount > 0){
    		city = cities.get(new Random().nextInt(cityCount));
    	}else{

            String defCity = LokApp.getInstance().getMessageFilter().resolvePlaceholder("[[市]]");
            if(defCity != null && !defCity.equals("")){
                city = defCity;
            }

    	}
    	
    	return city;
    }
	
    /**
     * Updates the page after a successful unlock. It puts the current user's row at the top of the
     * watcher list, raises the flower total by one and marks the video as bought. It then starts
     * playback through onPlayClicked, which now takes the bought branch.
     */
    private void onGiftSent(){
    	
        View item = getLayoutInflater().inflate(R.layout.activity_video_watcher_item, null);

        ImageView headIcon = (ImageView) item.findViewById(R.id.img_watcher_icon);
        TextView nickView  = (TextView)  item.findViewById(R.id.tv_watcher_nick);
        TextView locationView = (TextView) item.findViewById(R.id.tv_watcher_location);

        User user = UserSessionManager.getInstance().getUser();

        ImageUtil.displayImageWithDisplayer(user.getAvatarUrl(),
                headIcon, R.drawable.ic_head_loading);
        nickView.setText(user.getNickName());
        
        // The location comes from the message filter's city, else the user's stored city; failing
        // both, the locating text stays.
        String location = "定位中...";
		String loc = LokApp.getInstance().getMessageFilter().getCity();
		
		if(loc == null || loc.equals("")){
			
			if(user.getCity() != null && !"".equals(user.getCity())){
				location = user.getCity();
			}
			
		}else{
			location = loc;
		}

        locationView.setText(location);
        
        
        // getSex returns a number here, so it is turned into a string to compare with "2", as for
        // the watchers.
        if("2".equals(String.valueOf(user.getSex()))){
            nickView.setCompoundDrawables(UiUtils.getSexDrawable(this,2),null,null,null);
        }else{
            nickView.setCompoundDrawables(UiUtils.getSexDrawable(this,1),null,null,null);
        }

        // If the placeholder exists, it is hidden and the new row becomes the only one. Otherwise,
        // with 20 rows and a footer the container holds 21 children. Index 19 is then the last
        // watcher, and removing it keeps 20 rows after the insert at 0.
        if(emptyGiftView != null){
        	emptyGiftView.setVisibility(View.GONE);
        }else{
        	
        	if(bottomView != null){
        		// drop the last watcher above the footer so the list keeps its size
        		int index = watcherContainer.getChildCount()-2;
        		watcherContainer.removeViewAt(index);
        	}
        	
        }
        
        
        watcherContainer.addView(item,0);

        // Starts from the server's send_gift_count, not the local maximum that showWatchers
        // displays. For example, "7" becomes 8, which is shown and stored as the local rose_count.
        int currentCount = Integer.parseInt(videoOwner.getSend_gift_count());
        currentCount += 1;

        String roseSumContent = getResources().getString(R.string.rose_sum).replace("#*",""+currentCount);
        roseSumView.setText(Html.fromHtml(roseSumContent));
        giveButton.setVisibility(View.GONE);

        // Setting isbuy to "1" makes the following onPlayClicked call download instead of asking
        // for another flower.
        videoOwner.setIsbuy("1");
        
        UiUtils.showToast(this,"送礼成功，视频下载完成将自动播放！");

        LokApp.getInstance().putJsonValue(videoId,currentCount,"rose_count");

        onPlayClicked();
    }
    
    /**
     * Recharge prompt, used when the local balance is zero or the server reports result 3. Option
     * 1 opens the membership page.
     */
    private void showNoRoseDialog(){
    	
    	new ConfirmDialog(this).setMsg("您的鲜花余额已不足，请及时充值?")
        .setOptions(new String[]{"取消","马上充值"})
        .setListener(new ConfirmDialog.OnConfirmListener() {
			
			@Override
			public void onOptionSelected(int i) {
				if(i == 1){
                    Bundle data = new Bundle();
                    data.putInt("orderFromType",16);
                    UiUtils.startActivity(VideoShowActivity.this,MembershipActivity.class,data);
				}
			}
		}).show();
    	
    }

    // Gives the four labels a common width once the wider of concept/purpose outgrows its text.
    private void layoutProfileLabels(){

        // measureText gives the width of the bare text, while getMeasuredWidth below includes
        // padding. The listener therefore waits for a layout pass where the view is wider than its
        // text.
        float conceptWidth = conceptView.getPaint().measureText(conceptView.getText().toString());
        float purposeWidth = purposeView.getPaint().measureText(purposeView.getText().toString());

        final float maxWidth;

        final ColorfulTextView target;
        
        if(conceptWidth > purposeWidth){
            maxWidth = conceptWidth;
            target = conceptView;
        }else{
            maxWidth = purposeWidth;
            target  = purposeView;
        }

        // Runs on each global layout until the condition holds, then removes itself, so the labels
        // are resized only once.
        target.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override 
            public void onGlobalLayout() {

                if(target.getMeasuredWidth() > maxWidth){

                    // Adds six pixels of slack over the wider label: a measured width of 140 gives
                    // 146 for all four labels.
                    final int commonWidth = target.getMeasuredWidth()+6;

                    // Purpose and age sit at the right edge, aligned to the avatar's top and
                    // bottom. Concept and bust sit to their left, giving a two-by-two grid of
                    // equal widths.
                    RelativeLayout.LayoutParams purposeParams= new RelativeLayout.LayoutParams(commonWidth,RelativeLayout.LayoutParams.WRAP_CONTENT);
                    purposeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
                    purposeParams.addRule(RelativeLayout.ALIGN_TOP,headIcon.getId());
                    purposeParams.rightMargin = UiUtils.dpToPx(4);
                    purposeParams.topMargin = UiUtils.dpToPx(6);
                    purposeView.setLayoutParams(purposeParams);

                    RelativeLayout.LayoutParams conceptParams = new RelativeLayout.LayoutParams(commonWidth,RelativeLayout.LayoutParams.WRAP_CONTENT);
                    conceptParams.addRule(RelativeLayout.LEFT_OF,purposeView.getId());
                    conceptParams.addRule(RelativeLayout.ALIGN_TOP,headIcon.getId());
                    conceptParams.topMargin = UiUtils.dpToPx(6);
                    conceptParams.rightMargin = UiUtils.dpToPx(4);
                    conceptView.setLayoutParams(conceptParams);

                    RelativeLayout.LayoutParams ageParams = new RelativeLayout.LayoutParams(commonWidth,RelativeLayout.LayoutParams.WRAP_CONTENT);
                    ageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                    ageParams.addRule(RelativeLayout.ALIGN_BOTTOM, headIcon.getId());
                    ageParams.rightMargin = UiUtils.dpToPx(4);
                    ageParams.bottomMargin = UiUtils.dpToPx(6);
                    ageView.setLayoutParams(ageParams);

                    // A hidden bust label keeps its old layout params.
                    if(bustView.getVisibility() == View.VISIBLE){
                        RelativeLayout.LayoutParams bustParams = new RelativeLayout.LayoutParams(commonWidth,RelativeLayout.LayoutParams.WRAP_CONTENT);
                        bustParams.addRule(RelativeLayout.LEFT_OF,ageView.getId());
                        bustParams.addRule(RelativeLayout.ALIGN_BOTTOM,headIcon.getId());
                        bustParams.bottomMargin = UiUtils.dpToPx(6);
                        bustParams.rightMargin  = UiUtils.dpToPx(4);
                        bustView.setLayoutParams(bustParams);
                    }

                    UiUtils.removeOnGlobalLayoutListener(target,this);
                } 
            } 
        }); 

    }
	
	/**
	 * Returns the play count to the caller. It is -1 when the owner never loaded, else the larger
	 * of the server click value and the local click_count. The result code is 0x27 and the data
	 * includes the video id; LokApp finishes the activity.
	 */
	private void finishWithResult(){
		
        Intent data = new Intent();
        
        int count = -1;
        if(videoOwner != null){
        	count = Integer.parseInt(videoOwner.getClick());
        }
        
        if(count != -1){
            int clickCountInLocal = LokApp.getInstance().getJsonInt(videoId,"click_count");
            if(count > clickCountInLocal){
                clickCountInLocal = count;
            }
            count = clickCountInLocal;
        }

        data.putExtra("click",count);
        data.putExtra("vid",videoId);
        setResult(0x27,data);
        LokApp.getInstance().finishActivity(this);
		
	}

    /**
     * Back presses take the same result path as the header back button.
     */
    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    /**
     * Called after a download is stored. It adds one play to the owner's click value, saves it
     * locally and shows it, so finishWithResult later reports the raised count.
     */
    @Override
    public void onVideoSaved() {
        int click = Integer.parseInt(videoOwner.getClick());
        click++;
        videoOwner.setClick(""+click);
        LokApp.getInstance().putJsonValue(videoId,click,"click_count");
        playCountView.setText(click+"次播放");
    }

}
