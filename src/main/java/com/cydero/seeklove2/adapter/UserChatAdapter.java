/*
 * Binds each message of one ChatUser's list into a chat row: the current user's messages go on the
 * right and the partner's on the left, as text, video invitation, voice clip or bubble-shaped
 * picture. getView reuses row views through ViewHolder, picks a side, then hands the message to a
 * bind method by its type, and markMessageSent arms a one-shot loading-then-status effect on the
 * last row. Voice playback is shared by all rows. A tap records the row's position and views in
 * adapter fields, VoiceDownloadTask fetches or reuses a cached file, and startPlayback plays it on
 * a single MediaPlayer until stopPlayback resets every field. Partners with id -2 get three
 * clickable tips appended to their text, and taps elsewhere open membership, video, profile, photo
 * and verification screens.
 */
package com.cydero.seeklove2.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cj.lib.app.util.AppUtil;
import com.cj.lib.app.util.Logger;
import com.cj.xinhai.show.pay.common.PayEventReporter;
import com.cydero.seeklove2.ChatActivity;
import com.cydero.seeklove2.MembershipActivity;
import com.cydero.seeklove2.MobileVerifyActivity;
import com.cydero.seeklove2.PersonalActivity;
import com.cydero.seeklove2.PhotoViewActivity;
import com.cydero.seeklove2.R;
import com.cydero.seeklove2.StoragePaths;
import com.cydero.seeklove2.UserDetailsActivity;
import com.cydero.seeklove2.VideoTalkActivity;
import com.cydero.seeklove2.UserSessionManager;
import com.cydero.seeklove2.application.LokApp;
import com.cydero.seeklove2.bean.ChatMessage;
import com.cydero.seeklove2.bean.ChatUser;
import com.cydero.seeklove2.util.ImageUtil;
import com.cydero.seeklove2.util.UiUtils;
import com.cydero.seeklove2.widget.ConfirmDialog;
import com.cydero.seeklove2.widget.PhotoPickDialog;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Also acts as the click listener for the left avatar, which getView assigns only to rows of
 * regular partners.
 */
public class UserChatAdapter extends BaseAdapter implements View.OnClickListener {

    private final Context mContext;
    /**
     * The chat partner whose mMsgList supplies the rows; getCount reports zero while it is null.
     */
    private ChatUser mChatUser;
    /**
     * Set by markMessageSent and cleared by updateSendStatus as soon as it has started the loading
     * step on the last row, so each call produces the effect once.
     */
    private boolean mShowStatusPending;
    private final LayoutInflater mInflater;

    /**
     * Playback state shared by every row. An mPlayingPosition of -1 means idle; otherwise it holds
     * the list position being played, and mVoiceIcon, mVoiceTimeView and mLeftVoice remember that
     * row's views and side so stopPlayback can restore them.
     */
    private MediaPlayer mPlayer;
    private int mPlayingPosition = -1;
    private ImageView mVoiceIcon;
    private TextView mVoiceTimeView;
    private AnimationDrawable mVoiceAnimation;
    private boolean mLeftVoice;

    /**
     * The most recent download started by playVoice; stopPlayback cancels it, and a cancelled
     * AsyncTask does not run onPostExecute, so a late result cannot start audio.
     */
    private VoiceDownloadTask mVoiceTask;

    /**
     * Formats each message's millisecond mTime in the device's default time zone for the row
     * header.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public UserChatAdapter(Context context, ChatUser chatUser) {
        mContext = context;
        this.mChatUser = chatUser;
        this.mInflater = LayoutInflater.from(mContext);
    }


    @Override
    public int getCount() {
        return mChatUser == null ? 0 : mChatUser.mMsgList.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row view is inflated once and then reused, and the holder caches its child views.
        // Because a reused view keeps whatever the previous message set, each branch below resets
        // visibility, text, width and listeners before the type-specific binder runs.
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.activity_chat_item, parent, false);
            viewHolder = new ViewHolder(convertView, mContext);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        //每个聊天记录
        final ChatMessage msg = mChatUser.mMsgList.get(position);

        String time = mDateFormat.format(new Date(msg.mTime));
        viewHolder.mDatetime.setText(time);
        bindContactTips(msg, viewHolder);

        // Own messages use the right half. Every right-side field that a binder may change is put
        // back to its default here first.
        if(msg.mIsMine) {
            viewHolder.mLeftLayout.setVisibility(View.GONE);
            viewHolder.mRightLayout.setVisibility(View.VISIBLE);
            resetTextView(viewHolder.mRightMsg);

              /*更新头像*/
            ImageUtil.displayImage(UserSessionManager.getInstance().getUser().getAvatarUrl(), viewHolder.mRightHead, R.drawable.bg_user_head_placeholder);

            /**更新消息状态*/
            viewHolder.mRightStatus.setBackgroundResource(R.drawable.bg_mail_status_readed);
            // Default label for own messages. updateSendStatus may replace it on the last row, and
            // a video message hides it.
            viewHolder.mRightStatus.setText("已接收");
            viewHolder.mRightStatus.setVisibility(View.VISIBLE);
            viewHolder.mRightPic.setVisibility(View.GONE);
            viewHolder.mRightVoiceLayout.setVisibility(View.VISIBLE);
            viewHolder.mRightMsg.setVisibility(View.VISIBLE);
            // Cleared so that a row which last showed a voice message does not keep its play
            // handler.
            viewHolder.mRightMsgLayout.setOnClickListener(null);

            //show voice msg
            if(msg.isVoice()) {
                bindVoiceMessage(viewHolder, msg, position);
            } else if(msg.isPicture()){
               bindPictureMessage(viewHolder, msg);
            } else {
                // INVISIBLE rather than GONE keeps the space of the voice icon and label in the
                // layout.
                viewHolder.mRightVoice.setVisibility(View.INVISIBLE);
                viewHolder.mRightVoiceTime.setVisibility(View.INVISIBLE);

                //show text msg
                bindTextMessage(true, viewHolder, msg);
            }
        }
        else {
            viewHolder.mLeftLayout.setVisibility(View.VISIBLE);
            viewHolder.mRightLayout.setVisibility(View.GONE);
            resetTextView(viewHolder.mLeftMsg);
            // The VIP tag follows the chat partner, not the individual message.
            if (mChatUser.mIsVip){
                viewHolder.mLeftVipTag.setVisibility(View.VISIBLE);
            } else {
                viewHolder.mLeftVipTag.setVisibility(View.INVISIBLE);
            }
            // The partners with id -1 and -2 get fixed avatar drawables and no click handler in
            // this branch. Every other partner loads mHeadImageUrl and opens its details page
            // through onClick.
            if (isMatchmaker()) {
                viewHolder.mLeftHead.setImageResource(R.drawable.img_matchmaker_head);
            } else if (isSecretary()){
                viewHolder.mLeftHead.setImageResource(R.drawable.ic_secretary);
            } else {
                ImageUtil.displayImage(mChatUser.mHeadImageUrl, viewHolder.mLeftHead,
                        R.drawable.img_chat_user_head_defualt);

                viewHolder.mLeftHead.setOnClickListener(this);
            }
            viewHolder.mLeftPic.setVisibility(View.GONE);
            viewHolder.mLeftVoiceLayout.setVisibility(View.VISIBLE);
            viewHolder.mLeftMsg.setVisibility(View.VISIBLE);
            viewHolder.mLeftMsgLayout.setOnClickListener(null);

            //show voice msg
            if(msg.isVoice()){
                bindVoiceMessage(viewHolder, msg, position);
            } else if(msg.isPicture()){
                bindPictureMessage(viewHolder, msg);
            } else{
                viewHolder.mLeftVoice.setVisibility(View.INVISIBLE);
                viewHolder.mLeftVoiceTime.setVisibility(View.INVISIBLE);

                //show text msg
                bindTextMessage(false, viewHolder, msg);

                // Text messages from the id -2 partner get the three action tips appended.
                // LinkMovementMethod is what lets the ClickableSpans inside them receive taps.
                if (isSecretary()) {
                    viewHolder.mLeftMsg.append(buildAvatarTip());
                    viewHolder.mLeftMsg.append("\n\n");
                    viewHolder.mLeftMsg.append(buildProfileTip());
                    viewHolder.mLeftMsg.append("\n\n");
                    viewHolder.mLeftMsg.append(buildPhoneTip());
                    viewHolder.mLeftMsg.append("\n\n");
                    viewHolder.mLeftMsg.append("让自己靠近幸福的脚步再快一些吧！");
                    viewHolder.mLeftMsg.setMovementMethod(LinkMovementMethod.getInstance());
                }
            }
        }
        // After the row's own status, so the sent message's loading step and status stay.
        updateSendStatus(convertView, position);

        return convertView;
    }

    /**
     * Shows the image view on the message's side and hides that side's voice and text views. The
     * URL in mContent loads with a placeholder, and BubbleImageListener swaps the result for a
     * bubble-shaped copy. A tap opens PhotoViewActivity with the same URL under picUrl.
     */
    private void bindPictureMessage(final ViewHolder viewHolder, final ChatMessage msg) {
        ImageView imageView;
        int bubbleRes;
        if(!msg.mIsMine){
            viewHolder.mLeftPic.setVisibility(View.VISIBLE);
            viewHolder.mLeftVoiceLayout.setVisibility(View.GONE);
            viewHolder.mLeftMsg.setVisibility(View.GONE);
            imageView = viewHolder.mLeftPic;
            bubbleRes = R.drawable.bg_chat_item_left;
        } else{
            viewHolder.mRightPic.setVisibility(View.VISIBLE);
            viewHolder.mRightVoiceLayout.setVisibility(View.GONE);
            viewHolder.mRightMsg.setVisibility(View.GONE);
            imageView = viewHolder.mRightPic;
            bubbleRes = R.drawable.bg_chat_item_right;
        }

        ImageUtil.displayImageWithListener(msg.mContent, imageView,
                R.drawable.ic_head_loading, new BubbleImageListener(bubbleRes));

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("picUrl", msg.mContent);
                UiUtils.startActivity(mContext, PhotoViewActivity.class, bundle);
            }
        });
    }

    /**
     * Fills both contact notices on every row but shows them only when the message is flagged as
     * filtered; the ask notice also requires the current user to be VIP. The [contact] placeholder
     * in the charge text becomes "QQ", "微信" or "电话" depending on the message's contact type.
     */
    private void bindContactTips(ChatMessage msg, ViewHolder holder) {
        String tips = mContext.getResources().getString(R.string.chat_msg_charge_tips );
        String askTips = mContext.getResources().getString(R.string.chat_msg_ask_contact_tips );

        // "QQ" is also the fallback when none of the three contact checks matches.
        String contact = "QQ";
        if (msg.isContactQQ()) {
            contact = "QQ";
        } else if (msg.isContactWX()) {
            contact = "微信";
        } else if(msg.isContactPhone()) {
            contact = "电话";
        }

        tips = tips.replace("[contact]", contact);

        // Both resources are parsed as HTML, so any markup in them renders as styling.
        holder.mContactTipsView.setText(Html.fromHtml(tips));
        holder.mContactTipsView.setVisibility(msg.isContactFiltered() ? View.VISIBLE : View.GONE);
        holder.mContactAskTips.setText(Html.fromHtml(askTips));
        holder.mContactAskTips.setVisibility(msg.isContactFiltered() && UserSessionManager.getInstance().getUser().isVip() ? View.VISIBLE : View.GONE);
    }

    /**
     * The text view is chosen by msg.mIsMine, while isRightText only decides the parsing:
     * left-side text goes through Html.fromHtml and own text is shown literally. A video message
     * instead hides the right status label and turns the text into a button. The button offers VIP
     * through showVipDialog or starts VideoTalkActivity for a result with request code 40, passing
     * mChatUser as chatTarget.
     */
    private void bindTextMessage(boolean isRightText, final ViewHolder viewHolder, final ChatMessage msg){
        TextView textView;
        if(msg.mIsMine) {
            textView = viewHolder.mRightMsg;
        } else {
            textView = viewHolder.mLeftMsg;
        }

        if(!msg.isVideo()){
            if(!isRightText) {
                textView.setText(Html.fromHtml(msg.mContent));
            } else {
                textView.setText(msg.mContent);
            }
            // A recycled text view may still carry the video click handler from an earlier
            // binding.
            textView.setOnClickListener(null);
        }
        else{
            viewHolder.mRightStatus.setVisibility(View.INVISIBLE);
            textView.setText(msg.mContent);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PayEventReporter.logEvent(LokApp.getInstance(), "UserChatAdapter_video", "视频通话回复");
                    if (!UserSessionManager.getInstance().getUser().isVip()) {
                        showVipDialog("开通VIP才可以视频通话哦!", 28);
                    } else {
                        // mContext must be an Activity here, or the cast throws
                        // ClassCastException.
                        Activity activity = (Activity) mContext;
                        Intent intent = new Intent(activity, VideoTalkActivity.class);
                        intent.putExtra("chatTarget", mChatUser);
                        activity.startActivityForResult(intent, 40);
                    }
                }
            });
        }

    }

    /**
     * Two-option confirm dialog. Only which == 1, the second button, opens MembershipActivity,
     * with fromType and the partner's message group id and id as order extras.
     */
    private void showVipDialog(String msg, final int fromType) {
        new ConfirmDialog(mContext).setMsg(msg).setOptions(
                new String[]{"考虑一下", "马上开通"}).setListener(new ConfirmDialog.OnConfirmListener(){
            @Override
            public void onOptionSelected(int which) {
                if (which == 1) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("orderFromType", fromType);
                    bundle.putInt("orderMsgGroupId", mChatUser.getMsgGroupId());
                    bundle.putInt("orderRobotId", mChatUser.mId);
                    UiUtils.startActivity(mContext, MembershipActivity.class, bundle);
                }
            }
        }).show();
    }

    /**
     * Undoes what a voice binding leaves on a recycled text view: it clears the text and restores
     * the WRAP_CONTENT width that bindVoiceMessage replaced with a fixed pixel width.
     */
    private void resetTextView(TextView tv){
        tv.setText("");
        ViewGroup.LayoutParams lp = tv.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        tv.setLayoutParams(lp);
    }

    /**
     * Sizes the bubble by duration, shows the icon and the seconds label, and makes the bubble
     * layout a play/stop toggle. The handler captures position and msg, so it acts on the message
     * this row was last bound to.
     */
    private void bindVoiceMessage(ViewHolder viewHolder, final ChatMessage msg, final int position) {
        // 最大60秒
        final int width = calcVoiceWidth(msg.mVoiceTime);
        final View msgLayout;
        final TextView msgTextView;
        final ImageView voiceIcon;
        final TextView voiceTime;
        if(!msg.mIsMine) {
            msgTextView = viewHolder.mLeftMsg;
            voiceIcon = viewHolder.mLeftVoice;
            voiceTime = viewHolder.mLeftVoiceTime;
            msgLayout = viewHolder.mLeftMsgLayout;
        } else {
            msgTextView = viewHolder.mRightMsg;
            voiceIcon = viewHolder.mRightVoice;
            voiceTime = viewHolder.mRightVoiceTime;
            msgLayout = viewHolder.mRightMsgLayout;
        }

        // The width is written straight into the existing layout params, and resetTextView
        // restores WRAP_CONTENT on the next non-voice binding.
        msgTextView.getLayoutParams().width = width;
        // A text or video binding left the bubble's text clickable; the tap goes to msgLayout.
        msgTextView.setClickable(false);
        // An icon left playing by another message's row goes back to idle.
        if (voiceIcon == mVoiceIcon && !isPlayingPosition(position)) {
            voiceIcon.setImageResource(mLeftVoice ? R.drawable.img_left_voice_normal : R.drawable.img_right_voice_normal);
        }
        voiceIcon.setVisibility(View.VISIBLE);
        voiceTime.setVisibility(View.VISIBLE);
        // The label is the seconds value followed by two apostrophes, so 12 is shown as 12''.
        voiceTime.setText(msg.mVoiceTime + "''");

        msgLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Three cases. When idle, this message starts. A tap on the playing row stops it.
                // A tap on another row stops the current clip first, so at most one player and one
                // download are active.
                if (!isPlaying()) {
                    playVoice(viewHolder, position, msg);
                } else {
                    if (isPlayingPosition(position)) {
                        stopPlayback();
                    } else {
                        stopPlayback();
                        playVoice(viewHolder, position, msg);
                    }
                }
            }
        });

    }

    /**
     * Width grows linearly with duration up to 60 seconds, where it reaches three fifths of the
     * screen width, and never drops below 70dp. On a 1080 px screen the full width is 648 px, so
     * 30 seconds gives 30/60 × 648 = 324 px. Five seconds gives 54 px, so the minimum wins (210 px
     * where 70dp is 210 px). Ninety seconds is clamped to 60 and gives 648 px.
     */
    private int calcVoiceWidth(int voiceTime){
        int minWidth = UiUtils.dpToPx(70f);
        voiceTime = voiceTime > 60 ? 60 : voiceTime;
        int width = (int) (voiceTime * 1f / 60 * (3f * UiUtils.getScreenWidth(mContext) / 5));
        return width < minWidth ? minWidth : width;
    }

    private boolean isPlayingPosition(int position) {
        return isPlaying() && mPlayingPosition == position;
    }

    /**
     * Stores the row's icon, time view and side in the shared fields before anything else, because
     * stopPlayback relies on them. The icon gets its side's playing drawable, which is started as
     * an animation, and the duration label stays hidden until playback stops. Audio starts only
     * once VoiceDownloadTask delivers a file path.
     */
    private void playVoice(ViewHolder viewHolder, int position, ChatMessage msg) {
        if(!msg.mIsMine) {
            mVoiceIcon = viewHolder.mLeftVoice;
            mVoiceTimeView = viewHolder.mLeftVoiceTime;
            mVoiceIcon.setImageResource(R.drawable.left_voice_msg_playing);
            mLeftVoice = true;
        } else {
            mVoiceIcon = viewHolder.mRightVoice;
            mVoiceTimeView = viewHolder.mRightVoiceTime;
            mVoiceIcon.setImageResource(R.drawable.right_voice_msg_playing);
            mLeftVoice = false;
        }
        mPlayingPosition = position;

        mVoiceTimeView.setVisibility(View.INVISIBLE);
        // The cast requires the playing drawable resource to be an animation-list; any other
        // drawable type throws ClassCastException.
        mVoiceAnimation = (AnimationDrawable)mVoiceIcon.getDrawable();
        mVoiceAnimation.start();

        // A new task for each play, since an AsyncTask instance can be executed only once.
        mVoiceTask = new VoiceDownloadTask();
        mVoiceTask.execute(msg.mContent);
    }

    private boolean isPlaying() {
        return mPlayingPosition != -1;
    }

    /**
     * Negative partner ids mark the two built-in partners: -1 here and -2 in isSecretary.
     */
    private boolean isMatchmaker() {
        return mChatUser.mId == -1;
    }

    private boolean isSecretary() {
        return mChatUser.mId == -2;
    }

    /**
     * Acts only on the last position and only while markMessageSent's flag is set. The flag is
     * cleared at once, so later rebinds of that row show the plain status. The label reads "送达"
     * for the id -1 partner and "已读" otherwise. It stays hidden behind the progress view for one
     * second and then the two swap back.
     */
    private void updateSendStatus(View convertView, int pos) {
        if (mShowStatusPending && pos + 1 == getCount()) {
            final View statusView = convertView.findViewById(R.id.tv_chat_item_right_msg_status);
            final View loadingView = convertView.findViewById(R.id.pb_chat_item_right_msg_load);
            if(isMatchmaker()) {
                statusView.setBackgroundResource(R.drawable.bg_mail_status_reached);
                ((TextView)statusView).setText("送达");
            } else {
                statusView.setBackgroundResource(R.drawable.bg_mail_status_readed);
                ((TextView)statusView).setText("已读");
            }
            statusView.setVisibility(View.INVISIBLE);
            loadingView.setVisibility(View.VISIBLE);
            mShowStatusPending = false;

            // 一秒后隐藏加载框，显示消息状态
            convertView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    statusView.setVisibility(View.VISIBLE);
                    loadingView.setVisibility(View.INVISIBLE);
                }
            }, 1000);
        }
    }

    /**
     * Only sets the flag; the effect appears the next time getView binds the last position.
     */
    public void markMessageSent() {
        mShowStatusPending = true;
    }

    @Override
    public void onClick(View v) {
        // Only the left avatar is routed here. USER_ID carries the partner id as a decimal string.
        switch (v.getId()) {
            case R.id.iv_chat_item_left_head:
                Bundle bundle = new Bundle();
                bundle.putString("USER_ID", "" + mChatUser.mId);
                UiUtils.startActivity(mContext, UserDetailsActivity.class, bundle);
                break;

            default:
                break;
        }
    }

    /**
     * Maps a URL to a file name in the voice directory through AppUtil.toFileName, so the same URL
     * resolves to the same cached file on later plays. Creates the directory when it is missing.
     */
    private String getVoiceFilePath(String url) {
        String voicePath = StoragePaths.voiceDir;
        String filePath = voicePath + AppUtil.toFileName(url);
        File path = new File(voicePath);
        if (!path.exists()) {
            path.mkdirs();
        }
        return filePath;
    }

    /**
     * Resolves a voice URL to a playable local path off the main thread, then starts or aborts
     * playback on the main thread in onPostExecute. A null or empty result counts as failure and
     * runs stopPlayback.
     */
    private class VoiceDownloadTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            return download(params);
        }

        @Override
        protected void onPostExecute(String filePath) {
           onDownloaded(filePath);
        }

        protected String download(String... params) {
            return downloadFile(params[0]);
        }

        protected void onDownloaded(String filePath) {
            if (TextUtils.isEmpty(filePath)) {
                stopPlayback();
            } else {
                startPlayback(filePath);
            }
        }

        /**
         * A path already under the voice directory is returned unchanged. For a URL, a cached
         * non-empty file is reused; otherwise the response body is streamed into the cache file in
         * 10 KB chunks. Any exception makes the result null, and the finally block deletes the
         * file whenever the download did not finish, so a partial file is not reused later as a
         * cached one.
         */
        private String downloadFile (String fileUrl) {
            String voicePath = fileUrl;
            if(!isLocalPath(fileUrl)){
                voicePath = getVoiceFilePath(fileUrl);
                File checkFile = new File(voicePath);
                if(!checkFile.exists() || checkFile.length() <= 0) {
                    OutputStream output = null;
                    URL url = null;
                    HttpURLConnection connection = null;
                    InputStream inputStream = null;
                    boolean downloaded = false;
                    try {
                        url = new URL(fileUrl);
                        connection = (HttpURLConnection) url.openConnection();
                        // Timeouts are in milliseconds: 200 s to connect and 1000 s between reads.
                        connection.setConnectTimeout(200000);
                        connection.setReadTimeout(1000000);
                        connection.setAllowUserInteraction(true);
                        inputStream = connection.getInputStream();
                        output = new FileOutputStream(voicePath);
                        byte data[] = new byte[1024 * 10];
                        int count = -1;
                        int totalRead = 0;
                        while ((count = inputStream.read(data)) != -1) {
                            totalRead += count;
                            output.write(data, 0, count);
                        }
                        Logger.log("***", "download totalRead: " + totalRead);
                        downloaded = true;

                    } catch (Exception e) {
                        e.printStackTrace();
                        voicePath = null;
                    } finally {
                        try {
                            if(inputStream!=null){
                                inputStream.close();
                            }
                            if(output!=null){
                                output.close();
                            }
                            if(connection!=null){
                                connection.disconnect();
                            }
                        } catch (IOException e) {
                            Log.e("***", "DownloadTaskIOException: " + e.getMessage());
                            e.printStackTrace();
                        }

                        // 下载失败时删除不完整的文件
                        if(!downloaded) {
                            boolean checkDelete = checkFile.delete();
                            Logger.log("***", "download Exception checkFile.delete(): " + checkDelete);
                        }
                    }
                }
            }
            return voicePath;
        }

        /**
         * A plain prefix test against the directory string; it does not check that the file
         * exists.
         */
        private boolean isLocalPath (String string) {
            return string.startsWith(StoragePaths.voiceDir);
        }

    }

    /**
     * Creates a new MediaPlayer and prepares it synchronously on the calling thread, which is the
     * main thread when reached from onPostExecute. Completion and errors both lead to
     * stopPlayback, which releases the player. An IOException from setDataSource or prepare is
     * caught and logged.
     */
    private void startPlayback(String fileName) {
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(fileName);
            mPlayer.prepare();
            mPlayer.start();

            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    Logger.log("***", "download onCompletion");
                    stopPlayback();
                }
            });
            mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Logger.log("***", "download onError what:"+what);
                    stopPlayback();
                    return false;
                }
            });
        } catch (IOException e) {
            Log.e("***", "prepare() failed");
        }
    }

    /**
     * Resets all shared playback state in one place. It clears the position first so isPlaying
     * reports idle, then releases the player, stops the animation, restores the idle icon for the
     * remembered side, shows the duration label again and cancels a pending download. Each step
     * checks for null, so it can be called when nothing is playing.
     */
    public void stopPlayback() {
        mPlayingPosition = -1;
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        if (mVoiceAnimation != null && mVoiceAnimation.isRunning()) {
            mVoiceAnimation.stop();
        }
        if (mVoiceIcon != null) {
            mVoiceIcon.setImageResource(mLeftVoice ?
                    R.drawable.img_left_voice_normal : R.drawable.img_right_voice_normal);
        }

        if (mVoiceTimeView != null) {
            mVoiceTimeView.setVisibility(View.VISIBLE);
        }

        if(mVoiceTask != null && !mVoiceTask.isCancelled()) {
            mVoiceTask.cancel(true);
        }
    }

    /**
     * Caches every child view of one row layout and stays attached to the row through setTag
     * across bindings.
     */
    private static class ViewHolder {
        TextView mDatetime;
        TextView mContactTipsView;
        TextView mContactAskTips;
        View mLeftLayout;
        View mRightLayout;
        TextView mLeftMsg;
        TextView mRightMsg;
        ImageView mLeftHead;
        ImageView mRightHead;
        ImageView mLeftVoice;
        TextView mLeftVoiceTime;
        View mLeftMsgLayout;
        ImageView mRightVoice;
        TextView mRightVoiceTime;
        View mRightMsgLayout;
        ImageView mLeftVipTag;
        ImageView mLeftPic;
        ImageView mRightPic;
        View mLeftVoiceLayout;
        View mRightVoiceLayout;
        TextView mRightStatus;
        /**
         * The holder lives as long as its row view, so the contact-tips click handler keeps only a
         * weak reference to the context and does nothing once that context is gone.
         */
        private final WeakReference<Context> mContextRef;

        public ViewHolder(View convertView, final Context context) {
            mContextRef = new WeakReference<>(context);

            mDatetime = (TextView) convertView.findViewById(R.id.tv_chat_item_datetime);
            mContactTipsView = (TextView) convertView.findViewById(R.id.tv_chat_contact_charge_tips);
            mContactTipsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mContextRef.get() != null) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("orderFromType", 31);
                        UiUtils.startActivity(mContextRef.get(), MembershipActivity.class, bundle);
                    }
                }
            });
            mContactAskTips = (TextView) convertView.findViewById(R.id.tv_chat_ask_contact_tips);
            mLeftLayout = convertView.findViewById(R.id.ll_chat_item_left);
            mRightLayout = convertView.findViewById(R.id.ll_chat_item_right);
            mLeftMsg = (TextView) convertView.findViewById(R.id.tv_chat_item_left_msg);
            mRightMsg = (TextView) convertView.findViewById(R.id.tv_chat_item_right_msg);
            mLeftHead = (ImageView) convertView.findViewById(R.id.iv_chat_item_left_head);
            mRightHead = (ImageView) convertView.findViewById(R.id.iv_chat_item_right_head);
            mLeftVoice = (ImageView) convertView.findViewById(R.id.iv_left_voice);
            mLeftVoiceTime = (TextView) convertView.findViewById(R.id.tv_left_voice_time);
            mLeftMsgLayout = convertView.findViewById(R.id.rl_chat_item_left_msg);
            mRightVoice = (ImageView) convertView.findViewById(R.id.iv_right_voice);
            mRightVoiceTime = (TextView) convertView.findViewById(R.id.tv_right_voice_time);
            mRightMsgLayout = convertView.findViewById(R.id.fl_chat_item_right_msg);
            mLeftVipTag = (ImageView) convertView.findViewById(R.id.iv_chat_item_left_head_vip_tag);
            mLeftPic = (ImageView) convertView.findViewById(R.id.iv_left_pic);
            mRightPic = (ImageView) convertView.findViewById(R.id.iv_right_pic);
            mLeftVoiceLayout = convertView.findViewById(R.id.ll_left_voice);
            mRightVoiceLayout = convertView.findViewById(R.id.ll_right_voice);
            mRightStatus = (TextView) convertView.findViewById(R.id.tv_chat_item_right_msg_status);
        }

    }

    // 用聊天气泡的九宫图裁剪图片
    private static class BubbleImageListener extends SimpleImageLoadingListener {
        private int mBubbleRes;

        public BubbleImageListener (int bubbleRes) {
            mBubbleRes = bubbleRes;
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // Replaces the loader's bitmap with the masked copy. A null bitmap or a target that is
            // not an ImageView leaves the loader's result in place.
            if (view instanceof ImageView && loadedImage != null) {
                ((ImageView) view).setImageBitmap((applyBubbleMask(loadedImage)));
            }
        }

        /**
         * Output size depends on orientation: images that are wide or square get a third of the
         * screen width, tall ones a quarter of the screen height, and both keep their aspect
         * ratio. An 800×600 image on a 1080 px wide screen becomes 360×270, and a 600×800 image on
         * a 1920 px tall screen becomes 360×480. A zero height falls back to 100×100.
         */
        private Bitmap applyBubbleMask(Bitmap source) {
            int sourceWidth = source.getWidth();
            int sourceHeight = source.getHeight();
            int destWidth;
            int destHeight;
            if(sourceHeight != 0) {
                double scale = sourceWidth * 1.0 / sourceHeight;
                if (sourceWidth >= sourceHeight) {
                    destWidth = UiUtils.getScreenWidth(LokApp.getInstance()) / 3;
                    destHeight = (int)(destWidth / scale);
                } else {
                    destHeight = UiUtils.getScreenHeight(LokApp.getInstance()) / 4;
                    destWidth = (int) (destHeight * scale);
                }
            } else {
                destHeight = 100;
                destWidth = 100;
            }
            Bitmap dest = Bitmap.createBitmap(destWidth, destHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(dest);
            Paint paint = new Paint();
            Rect bubbleRect = new Rect(0, 0, destWidth , destHeight);

            Rect sourceRect = new Rect(0, 0, source.getWidth(), source.getHeight());
            paint.setAntiAlias(true);
            Bitmap bubble = BitmapFactory.decodeResource(LokApp.getInstance().getResources(), mBubbleRes);
            // The nine-patch chunk lets the bubble stretch only in its marked regions when drawn
            // into the destination rectangle.
            NinePatch patch = new NinePatch(bubble, bubble.getNinePatchChunk(), null);
            patch.draw(canvas, bubbleRect);
            // SRC_IN keeps source pixels only where the bubble has already painted, so the photo
            // takes the bubble's outline. The whole source rectangle is scaled into the
            // destination.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(source, sourceRect, bubbleRect, paint);
            // decodeResource returns a new bitmap, so it is recycled once drawn. The source bitmap
            // is left to the image loader.
            bubble.recycle();
            return dest;
        }
    }

    /**
     * Span indices 3 to 9 cover the six characters inside the brackets, so only those get the
     * color, underline and click handler, while the number and brackets stay plain. The tap offers
     * camera or gallery, and either choice casts mContext to ChatActivity.
     */
    private SpannableString buildAvatarTip() {
        SpannableString s = new SpannableString("1、【立即上传头像】");
        s.setSpan(new ForegroundColorSpan(Color.MAGENTA), 3, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        s.setSpan(new UnderlineSpan(), 3, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        s.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                new PhotoPickDialog(mContext)
                        .setTitleText("选择图片")
                        .setOptions(new String[]{"拍照", "相册"})
                        .setListener(new PhotoPickDialog.OnPhotoPickListener() {
                            @Override
                            public void onOptionSelected(int which) {
                                if (0 == which) {
                                    ((ChatActivity)mContext).requestCameraPermission();
                                } else {
                                    ((ChatActivity)mContext).openGallery();
                                }
                            }
                        }).show();
            }
        }, 3, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    /**
     * Same span range as the avatar tip; the tap opens PersonalActivity with no extras.
     */
    private SpannableString buildProfileTip() {
        SpannableString s = new SpannableString("2、【立即完善资料】");
        s.setSpan(new ForegroundColorSpan(Color.MAGENTA), 3, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        s.setSpan(new UnderlineSpan(), 3, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        s.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                UiUtils.startActivity(mContext, PersonalActivity.class, null);
            }
        }, 3, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    /**
     * Same span range. The tap compares the current user's binding flag with "1" and either shows
     * a toast or opens MobileVerifyActivity.
     */
    private SpannableString buildPhoneTip() {
        SpannableString s = new SpannableString("3、【立即验证手机】");
        s.setSpan(new ForegroundColorSpan(Color.MAGENTA), 3, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        s.setSpan(new UnderlineSpan(), 3, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        s.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (UserSessionManager.getInstance().getUser().getIsBinding().equals("1")) {
                    UiUtils.showToast(mContext, "手机号码已验证通过");
                } else {
                    UiUtils.startActivity(mContext, MobileVerifyActivity.class, null);
                }
            }
        }, 3, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

}
