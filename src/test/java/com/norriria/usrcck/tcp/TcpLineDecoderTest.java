/*
 * Covers TcpLineDecoder's line framing and its 64K cap, plus host parsing in
 * TcpSessionProtocol.parseDomainHost. A decoder keeps its partial line from one append call to the
 * next.
 */
package com.norriria.usrcck.tcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class TcpLineDecoderTest {
    private static final int LIMIT = 64 * 1024;

    private static List<String> append(TcpLineDecoder decoder, String text) throws IOException {
        // Passes the whole string as the char array, with its length as the count.
        return decoder.append(text.toCharArray(), text.length());
    }

    private static String chars(int count) {
        char[] text = new char[count];
        Arrays.fill(text, 'x');
        return new String(text);
    }

    @Test
    public void framesLinesAcrossReads() throws IOException {
        TcpLineDecoder decoder = new TcpLineDecoder();
        assertEquals(Collections.emptyList(), append(decoder, "{\"a\":"));
        // The CRLF is trimmed off, blank and whitespace-only lines yield nothing, and the trailing
        // {"c" is held for the next read.
        assertEquals(Arrays.asList("{\"a\":1}", "{\"b\":2}"), append(decoder, "1}\r\n\n  \n{\"b\":2}\n{\"c\""));
        assertEquals(Collections.singletonList("{\"c\":3}"), append(decoder, ":3}\n"));
    }

    @Test
    public void limitsLinesAndRemaindersTo64K() throws IOException {
        // Exactly 65536 characters plus a newline are accepted; 65537 throws IOException.
        assertEquals(LIMIT, append(new TcpLineDecoder(), chars(LIMIT) + "\n").get(0).length());
        assertTooLong(chars(LIMIT + 1) + "\n");
        // An unterminated remainder of 65536 characters is kept; one more character throws.
        append(new TcpLineDecoder(), chars(LIMIT));
        assertTooLong(chars(LIMIT + 1));
    }

    private static void assertTooLong(String text) {
        try {
            append(new TcpLineDecoder(), text);
            fail("accepted " + text.length() + " characters");
        } catch (IOException expected) {
        }
    }

    @Test
    public void parseDomainHostTakesTheHost() {
        assertEquals("game.example.com", TcpSessionProtocol.parseDomainHost("https://game.example.com:8443/api"));
        assertEquals("localhost", TcpSessionProtocol.parseDomainHost(" localhost "));
        assertEquals("::1", TcpSessionProtocol.parseDomainHost("http://[::1]:80"));
        // A URL with user info gives an empty host, and so does an empty string; IPv6 brackets are
        // stripped.
        assertEquals("", TcpSessionProtocol.parseDomainHost("http://user:pw@game.example.com"));
        assertEquals("", TcpSessionProtocol.parseDomainHost(""));
    }
}
