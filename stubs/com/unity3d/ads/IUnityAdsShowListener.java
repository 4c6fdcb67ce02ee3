// A plain stand-in of Unity Ads for this project (the SDK is served by no registry): it has no
// ads here. This is the show listener, with only the callbacks NikUnity uses.
package com.unity3d.ads;

public interface IUnityAdsShowListener {
    void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message);

    void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state);
}
