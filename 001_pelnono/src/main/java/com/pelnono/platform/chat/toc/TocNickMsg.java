/*
 * Parses an incoming NICK message by splitting its text on colons and keeping the second field as
 * the nickname. It also keeps the header and raw text, and throws BadTocMessageException unless
 * there are exactly two fields.
 */
package com.pelnono.platform.chat.toc;

import java.util.StringTokenizer;

class TocNickMsg extends TocMessage {

    private static final int MSG_TOKENS = 2;

    private String nickname;

    TocNickMsg(FlapHeader header, String data)
        throws BadTocMessageException {

        this.header = header;
        this.data = data;

        StringTokenizer tk = new StringTokenizer(data, ":");
        // StringTokenizer skips empty fields, so "NICK:" yields one token and a nickname
        // containing a colon yields three; both are rejected here.
        if (tk.countTokens() != MSG_TOKENS) {
            throw new BadTocMessageException(INVALID_MESSAGE+data);
        }

        // first token is NICK
        tk.nextToken();
        this.nickname = tk.nextToken();
        this.type = NICK;
    }

    String getNickname() {
        return this.nickname;
    }

    /**
     * Rebuilds the colon-joined command text from the stored nickname, with no trailing NUL.
     */
    private String makeData() {

        StringBuffer outStr = new StringBuffer();

        outStr.append(NICK_CMD);
        outStr.append(":");
        outStr.append(this.nickname);

        return outStr.toString();
    }
}
