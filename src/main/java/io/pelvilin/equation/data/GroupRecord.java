/*
 * A group row joined with its recipient. getMasterKey parses the raw bytes into a GroupMasterKey;
 * a key that is rejected becomes an IllegalStateException naming the recipient.
 */
package io.pelvilin.equation.data;

import org.signal.libsignal.zkgroup.InvalidInputException;
import org.signal.libsignal.zkgroup.groups.GroupMasterKey;

public record GroupRecord(RecipientRecord recipient, byte[] masterKey, String title, boolean hideStory,
        boolean whitelisted) {

    public GroupMasterKey getMasterKey() {
        try {
            return new GroupMasterKey(masterKey);
        } catch (InvalidInputException e) {
            throw new IllegalStateException("Invalid master key for " + recipient, e);
        }
    }
}
