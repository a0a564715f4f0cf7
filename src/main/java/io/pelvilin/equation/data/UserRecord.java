/*
 * A user row joined with its recipient. aci and pni are null when their columns are NULL.
 */
package io.pelvilin.equation.data;

import org.whispersystems.signalservice.api.push.ServiceId;

public record UserRecord(RecipientRecord recipient, ServiceId.ACI aci, ServiceId.PNI pni, String username,
        byte[] profileKey, String profileGivenName, String profileFamilyName,
        PhoneNumberSharing phoneNumberSharing) {

    public enum PhoneNumberSharing {
        UNKNOWN, EVERYBODY, NOBODY
    }
}
