/*
 * Holds the storage's own ACI, read from the account table. Preference carries three account
 * settings read by PreferenceData.
 */
package io.pelvilin.equation.model;

import org.whispersystems.signalservice.api.push.ServiceId;

/*
 * The own account of a storage
 */
public class Account {
    private final ServiceId.ACI aci;

    public Account(ServiceId.ACI aci) {
        this.aci = aci;
    }

    public ServiceId.ACI getAci() {
        return aci;
    }

    public record Preference(boolean readReceipts, boolean typingIndicators, boolean storiesEnabled) {
    }
}
