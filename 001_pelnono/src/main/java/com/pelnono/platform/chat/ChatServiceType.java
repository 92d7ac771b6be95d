package com.pelnono.platform.chat;

/**
 * Defines a chat service type.  Supported types are AOL, local and SIP.
 */
public class ChatServiceType {
    // Indexes into the ALL_SERVICES array.
    private static int AOL_INDEX = 0;
    private static int LOCAL_INDEX = 1;
    private static int SIP_INDEX = 2;

    // Chat types - indicates type of chat service - AOL, etc
    private final String name;
    private final int index;

    // Feature flags of a chat service.
    public static final int SUPPORTS_IM = 1;
    public static final int SUPPORTS_CHAT = 2;
    public static final int SUPPORTS_PHONE = 4;
    public static final int SUPPORTS_VIDEO = 8;
    public static final int SUPPORTS_ADD_BUDDY = 16;

    // Features supported by the chat service.
    private int features = 0;

    private ChatServiceType(String name, final int index, int[] ftArray) {
        this.name = name;
        this.index = index;

        // Combine the features into a single bit-wise "OR"ed int.
        for (int item = 0; item < ftArray.length; item++) {
            features |= ftArray[item];

        }
    }

    public static final ChatServiceType AOL = new ChatServiceType("AOL/TOC",
            AOL_INDEX, new int[]{SUPPORTS_IM, SUPPORTS_CHAT, SUPPORTS_ADD_BUDDY}
    );
    public static final ChatServiceType LOCAL = new ChatServiceType("Local Chat",
            LOCAL_INDEX, new int[]{SUPPORTS_IM}
    );
    public static final ChatServiceType SIP = new ChatServiceType("SIP Chat",
            SIP_INDEX, new int[]{SUPPORTS_IM, SUPPORTS_PHONE, SUPPORTS_VIDEO, SUPPORTS_ADD_BUDDY}
    );

    public static final ChatServiceType[] ALL_SERVICES = {AOL, LOCAL, SIP};

    public int getFeatures() {
        return features;
    }

    public boolean supportsIM() {
        return 1 == (features & SUPPORTS_IM);
    }

    public boolean supportsChat() {
        return SUPPORTS_CHAT == (features & SUPPORTS_CHAT);
    }

    public boolean supportsPhone() {
        return SUPPORTS_PHONE == (features & SUPPORTS_PHONE);
    }

    public boolean supportsVideo() {
        return SUPPORTS_VIDEO == (features & SUPPORTS_VIDEO);
    }

    public boolean supportsAddBuddy() {
        return SUPPORTS_ADD_BUDDY == (features & SUPPORTS_ADD_BUDDY);
    }

    public int getIndex() {
        return index;
    }

    String getName() {
        return name;
    }

    public String toString() {
        return name;
    }
}
