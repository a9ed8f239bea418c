// Stand-in for Google's Consent SDK: the saved consent state, which ConsentInformation loads and
// saves. AdConsentManager reaches getPublisherIds and setRequestLocationInEeaOrUnknown by reflection.
package com.google.ads.consent;

import java.util.HashSet;

final class ConsentData {
    HashSet<String> publisherIds = new HashSet<String>();
    ConsentStatus consentStatus = ConsentStatus.UNKNOWN;
    boolean underAgeOfConsent;
    boolean requestLocationInEeaOrUnknown;

    private HashSet<String> getPublisherIds() { return publisherIds; }

    private void setRequestLocationInEeaOrUnknown(boolean requestLocationInEeaOrUnknown) {
        this.requestLocationInEeaOrUnknown = requestLocationInEeaOrUnknown;
    }
}
