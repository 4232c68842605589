/*
 * Stores each logged-in user's private-message conversations in SQLite: one chat_target row per
 * owner and partner, and chat_message rows in time order. A single instance built on the
 * application context serves all callers, and the data methods are synchronized on it, so writes
 * from different threads run one after another. replaceTarget and saveTargetLastMessage each write
 * a ChatUser and its messages in one transaction. updateUnread and deleteTarget change a
 * conversation, and loadTargets rebuilds the ChatUser list with all its messages. The private
 * writers use the same column mapping that loadTargets reads back, with booleans stored as 1 or 0.
 */
package com.cydero.seeklove2.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cydero.seeklove2.application.LokApp;
import com.cydero.seeklove2.bean.ChatMessage;
import com.cydero.seeklove2.bean.ChatUser;

import java.util.ArrayList;
import java.util.List;

/**
 * 私信列表与聊天记录。每个登录用户(owner_uid)一份聊天对象，消息按时间顺序保存。
 */
public class ChatDatabase extends SQLiteOpenHelper {

    /**
     * Created lazily by getInstance and kept for the lifetime of the process.
     */
    private static ChatDatabase instance;

    private ChatDatabase(Context context) {
        super(context, "chat.db", null, 1);
    }

    /**
     * Class-level synchronization stops two threads from each building a helper; chat.db itself is
     * only opened or created when a method first asks for a database.
     */
    public static synchronized ChatDatabase getInstance() {
        if (instance == null) {
            instance = new ChatDatabase(LokApp.getInstance());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The composite key allows one row per owner and partner, which the CONFLICT_REPLACE
        // insert in writeTarget relies on to overwrite rather than duplicate.
        db.execSQL("CREATE TABLE chat_target(owner_uid INTEGER, target_id INTEGER, nickname TEXT, head_image TEXT,"
                + " is_vip INTEGER, distance INTEGER, total_step INTEGER, unread_num INTEGER, last_time INTEGER,"
                + " PRIMARY KEY(owner_uid, target_id))");
        // Messages have no natural key; _id only records insertion order, which loadTargets uses
        // to break ties between equal times.
        db.execSQL("CREATE TABLE chat_message(_id INTEGER PRIMARY KEY AUTOINCREMENT, owner_uid INTEGER, target_id INTEGER,"
                + " content TEXT, content_type INTEGER, contact_type INTEGER, group_id INTEGER, voice_time INTEGER,"
                + " time INTEGER, is_mine INTEGER)");
        // Covers the owner_uid and target_id filter plus time, used by both the duplicate check in
        // replaceTarget and the ordering in loadTargets.
        db.execSQL("CREATE INDEX idx_chat_message ON chat_message(owner_uid, target_id, time)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change discards every stored conversation and rebuilds empty tables.
        db.execSQL("DROP TABLE IF EXISTS chat_target");
        db.execSQL("DROP TABLE IF EXISTS chat_message");
        onCreate(db);
    }

    /**
     * 写入聊天对象，并补存其消息中还没有入库的；已存的消息都保留。
     * 已有的对象只更新昵称、头像和时间，未读数等保持不变
     */
    public synchronized void replaceTarget(int ownerUid, ChatUser target) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            String[] ids = new String[]{String.valueOf(ownerUid), String.valueOf(target.mId)};
            // A count of zero means a new conversation, which is stored with every field;
            // otherwise only the display fields and last_time change, so the stored unread_num is
            // kept.
            if (DatabaseUtils.queryNumEntries(db, "chat_target", "owner_uid=? AND target_id=?", ids) == 0) {
                writeTarget(db, ownerUid, target);
            } else {
                ContentValues values = new ContentValues();
                values.put("nickname", target.mNickname);
                values.put("head_image", target.mHeadImageUrl);
                values.put("last_time", lastTime(target));
                db.update("chat_target", values, "owner_uid=? AND target_id=?", ids);
            }
            // Iterates a snapshot of mMsgList rather than the list itself.
            for (ChatMessage msg : new ArrayList<ChatMessage>(target.mMsgList)) {
                // 同一时间、同一方向、同类型、同内容的视为同一条
                if (DatabaseUtils.queryNumEntries(db, "chat_message", "owner_uid=? AND target_id=? AND time=?"
                        + " AND is_mine=? AND content_type=? AND IFNULL(content, '')=?", new String[]{
                        String.valueOf(ownerUid), String.valueOf(target.mId), String.valueOf(msg.mTime),
                        msg.mIsMine ? "1" : "0", String.valueOf(msg.mContentType),
                        msg.mContent == null ? "" : msg.mContent}) == 0) {
                    // A null content matches a stored null, because both sides become the empty
                    // string. A match skips the insert, so calling this twice with the same list
                    // adds nothing the second time.
                    writeMessage(db, ownerUid, target.mId, msg);
                }
            }
            // Without this call endTransaction rolls back, so a failure in any insert leaves
            // neither the target nor any of its messages written.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 刚追加到 mMsgList 末尾的一条消息入库，并更新聊天对象
     */
    public synchronized void saveTargetLastMessage(int ownerUid, ChatUser target) {
        // With no message to append, the target row is not touched either.
        if (target.mMsgList.isEmpty()) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Unlike replaceTarget, this replaces the whole row, so unread_num, is_vip, distance
            // and total_step all take the in-memory values.
            writeTarget(db, ownerUid, target);
            // There is no duplicate check here: calling twice for the same last message stores it
            // twice.
            writeMessage(db, ownerUid, target.mId, target.mMsgList.get(target.mMsgList.size() - 1));
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Only changes an existing row; for an unknown pair nothing is created.
     */
    public synchronized void updateUnread(int ownerUid, int targetId, int unread) {
        ContentValues values = new ContentValues();
        values.put("unread_num", unread);
        getWritableDatabase().update("chat_target", values, "owner_uid=? AND target_id=?",
                new String[]{String.valueOf(ownerUid), String.valueOf(targetId)});
    }

    public synchronized void deleteTarget(int ownerUid, int targetId) {
        String[] args = new String[]{String.valueOf(ownerUid), String.valueOf(targetId)};
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("chat_target", "owner_uid=? AND target_id=?", args);
            // Both deletes share one transaction, so the list entry and its history disappear
            // together.
            db.delete("chat_message", "owner_uid=? AND target_id=?", args);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 最近有消息的排在前面
     */
    public synchronized List<ChatUser> loadTargets(int ownerUid) {
        List<ChatUser> targets = new ArrayList<ChatUser>();
        SQLiteDatabase db = getReadableDatabase();
        // Newest conversation first. A target saved with no messages got the save time as
        // last_time, so it sorts as recent.
        Cursor c = db.query("chat_target", null, "owner_uid=?", new String[]{String.valueOf(ownerUid)},
                null, null, "last_time DESC");
        try {
            while (c.moveToNext()) {
                ChatUser user = new ChatUser();
                user.mId = c.getInt(c.getColumnIndex("target_id"));
                user.mNickname = c.getString(c.getColumnIndex("nickname"));
                user.mHeadImageUrl = c.getString(c.getColumnIndex("head_image"));
                user.mIsVip = c.getInt(c.getColumnIndex("is_vip")) == 1;
                user.mDistance = c.getInt(c.getColumnIndex("distance"));
                user.mTotalStep = c.getInt(c.getColumnIndex("total_step"));
                user.mUnreadNum = c.getInt(c.getColumnIndex("unread_num"));
                targets.add(user);
            }
        } finally {
            c.close();
        }
        // One query per target, run after the first cursor is closed. Messages come back oldest
        // first, with equal times kept in insertion order by _id, and are appended to each user's
        // mMsgList.
        for (ChatUser user : targets) {
            Cursor m = db.query("chat_message", null, "owner_uid=? AND target_id=?",
                    new String[]{String.valueOf(ownerUid), String.valueOf(user.mId)}, null, null, "time, _id");
            try {
                while (m.moveToNext()) {
                    ChatMessage msg = new ChatMessage(user.mId);
                    msg.mContent = m.getString(m.getColumnIndex("content"));
                    msg.mContentType = m.getInt(m.getColumnIndex("content_type"));
                    msg.mContactType = m.getInt(m.getColumnIndex("contact_type"));
                    msg.mGroupId = m.getInt(m.getColumnIndex("group_id"));
                    msg.mVoiceTime = m.getInt(m.getColumnIndex("voice_time"));
                    msg.mTime = m.getLong(m.getColumnIndex("time"));
                    msg.mIsMine = m.getInt(m.getColumnIndex("is_mine")) == 1;
                    user.mMsgList.add(msg);
                }
            } finally {
                m.close();
            }
        }
        return targets;
    }

    private void writeTarget(SQLiteDatabase db, int ownerUid, ChatUser target) {
        ContentValues values = new ContentValues();
        values.put("owner_uid", ownerUid);
        values.put("target_id", target.mId);
        values.put("nickname", target.mNickname);
        values.put("head_image", target.mHeadImageUrl);
        values.put("is_vip", target.mIsVip ? 1 : 0);
        values.put("distance", target.mDistance);
        values.put("total_step", target.mTotalStep);
        values.put("unread_num", target.mUnreadNum);
        values.put("last_time", lastTime(target));
        // Replaces any row with the same owner and target, so this call both inserts and
        // overwrites.
        db.insertWithOnConflict("chat_target", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private static long lastTime(ChatUser target) {
        int size = target.mMsgList.size();
        // For example, messages with times 1000 and 2500 give 2500; an empty list gives the
        // current time in milliseconds.
        return size > 0 ? target.mMsgList.get(size - 1).mTime : System.currentTimeMillis();
    }

    /**
     * A plain insert that gets a new _id each time; callers decide whether the message is already
     * stored.
     */
    private void writeMessage(SQLiteDatabase db, int ownerUid, int targetId, ChatMessage msg) {
        ContentValues values = new ContentValues();
        values.put("owner_uid", ownerUid);
        values.put("target_id", targetId);
        values.put("content", msg.mContent);
        values.put("content_type", msg.mContentType);
        values.put("contact_type", msg.mContactType);
        values.put("group_id", msg.mGroupId);
        values.put("voice_time", msg.mVoiceTime);
        values.put("time", msg.mTime);
        values.put("is_mine", msg.mIsMine ? 1 : 0);
        db.insert("chat_message", null, values);
    }
}
