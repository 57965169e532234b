// Stand-in for the Google Mobile Ads SDK's initialization status (no ad network here).
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
