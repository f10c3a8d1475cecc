/*
 * Callers pass each read's characters to append and get back the complete lines found so far. An
 * IOException means a line, or an unterminated remainder, went over the 64K-character limit.
 */
package com.norriria.usrcck.tcp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// 按换行拆分收到的数据，未结束的部分留待下次拼接。
public final class TcpLineDecoder {
    private static final int MAX_FRAME_CHARS = 64 * 1024;

    private final StringBuilder incoming = new StringBuilder();

    public List<String> append(char[] buffer, int count) throws IOException {
        incoming.append(buffer, 0, count);
        List<String> messages = new ArrayList<>();
        while (true) {
            int newline = incoming.indexOf("\n");
            if (newline < 0) {
                break;
            }
            // Only the text before the newline is measured: a line of 65536 characters passes and
            // one of 65537 throws.
            if (newline > MAX_FRAME_CHARS) {
                throw new IOException("TCP 消息超过 64K 字符");
            }
            // Trimming strips the trailing \r of CRLF input, and blank lines are dropped below.
            String message = incoming.substring(0, newline).trim();
            incoming.delete(0, newline + 1);
            if (!message.isEmpty()) {
                messages.add(message);
            }
        }
        // This guards the leftover text that has no newline yet, so a peer that never sends one
        // cannot grow the buffer without bound.
        if (incoming.length() > MAX_FRAME_CHARS) {
            throw new IOException("TCP 半包超过 64K 字符");
        }
        return messages;
    }
}
