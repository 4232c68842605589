/*
 * Checks LocationConfig.containsPlaceholder on chat messages. A type-1 text holding a
 * double-bracketed placeholder such as [[市]] should match. Plain text should not, and neither
 * should a type-2 message, even when its content holds the same placeholder.
 */
package com.cydero.seeklove2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cydero.seeklove2.bean.ChatMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The lock-screen message filter: text that still holds a place placeholder is dropped. */
@RunWith(RobolectricTestRunner.class)
public class LocationConfigFilterTest {

    /**
     * Sets only the content type and content. Every other field stays as the constructor leaves
     * it.
     */
    private static ChatMessage message(int type, String content) {
        ChatMessage msg = new ChatMessage(10001);
        msg.mContentType = type;
        msg.mContent = content;
        return msg;
    }

    @Test
    public void onlyTextWithAPlaceholderIsFiltered() {
        LocationConfig config = new LocationConfig();
        assertTrue(config.containsPlaceholder(message(1, "我也在[[市]]，平时喜欢去哪里玩？")));
        assertTrue(config.containsPlaceholder(message(1, "周末有空一起去[[地名]]走走吗？")));
        assertTrue(config.containsPlaceholder(message(1, "你在[[区]]吗")));
        assertFalse(config.containsPlaceholder(message(1, "你好呀")));
        assertFalse(config.containsPlaceholder(message(2, "/voice/[[市]].amr")));
    }
}
