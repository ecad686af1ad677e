/*
 * Groups integer code constants in nested interfaces and exposes six MessageType codes as one
 * lazily built static list. getMessageTypes returns the shared list instance itself, so every
 * caller gets the same object, and any change a caller makes to it carries over to later calls.
 */
package com.sydera.myids.messaging.codes;

import java.util.ArrayList;
import java.util.List;

public class MessageTypes {
    public static List<Integer> getMessageTypes(){
        // The field starts as an empty list, so the first call falls through and fills a new one;
        // a list that a caller has emptied is rebuilt here on the next call.
        if( messageTypes != null && messageTypes.size() > 0 ) {
            return messageTypes;
        }

        messageTypes = new ArrayList<>();
        messageTypes.add(MessageType.CODE_16);
        messageTypes.add(MessageType.CODE_21);
        messageTypes.add(MessageType.CODE_25);
        messageTypes.add(MessageType.CODE_26);
        messageTypes.add(MessageType.CODE_206);
        messageTypes.add(MessageType.CODE_207);

        return messageTypes;
    }

    private static List<Integer> messageTypes = new ArrayList<>();

    public static interface Level {
        int FIRST = 0x01;
        int SECOND= 0x02;
    }

    public static interface Kind {
        int FIRST = 0x00;
        int SECOND= 0x01;
    }

    public static interface Direction {
        int FIRST = 0;
        int SECOND= 1;
        int THIRD = 2;
    }

    public static interface Role {
        int FIRST = 0;
        int SECOND= 1;
        int THIRD = 2;
    }

    public static interface State {
        int FIRST = 0;
        int SECOND= 1;
        int THIRD = 2;
        int FOURTH= 3;
        int FIFTH = 4;
    }

    public static interface DataType {
        int FIRST = 0;
        int SECOND= 1;
        int THIRD = 2;
        int FOURTH= 3;
    }

    /**
     * Each name carries the decimal form of its hex value; for example, 0xCE is 206.
     */
    public static interface MessageType {
        int CODE_16 = 0x10;
        int CODE_21 = 0x15;
        int CODE_25 = 0x19;
        int CODE_26 = 0x1A;
        int CODE_206= 0xCE;
        int CODE_207= 0xCF;
    }

    public static interface Flag {
        int FIRST = 0;
        int SECOND= 1;
    }

    public static interface Priority {
        int FIRST = 0x01;
        int SECOND= 0x02;
        int THIRD = 0x03;
        int FOURTH= 0x04;
    }

    public static interface Mode {
        int FIRST = 0;
        int SECOND= 1;
    }


}
