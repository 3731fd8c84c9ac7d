/*
 * Connects the IronSource rewarded-video SDK and the Google User Messaging Platform consent flow
 * to the game's plugin layer, reporting outcomes through AdsWrapper.onAdsResult as an integer code
 * plus a string payload. The game calls enableCMP to load consent settings, then gatherConsent and
 * the form methods; init registers the SDK listeners and starts IronSource and its Ad-Quality SDK
 * on the main thread. SDK callbacks arrive on listener fields, are turned into JSON describing the
 * ad, and are posted to the main thread before reaching AdsWrapper. Context, activity and consent
 * state are static, so all instances share them and the last constructor call sets them.
 * Impression revenue is also sent to Adjust.
 */
package org.cocos2dx.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.ironsource.adqualitysdk.sdk.ISAdQualityConfig;
import com.ironsource.adqualitysdk.sdk.ISAdQualityInitError;
import com.ironsource.adqualitysdk.sdk.ISAdQualityInitListener;
import com.ironsource.adqualitysdk.sdk.ISAdQualityLogLevel;
import com.ironsource.adqualitysdk.sdk.IronSourceAdQuality;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceSegment;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.impressionData.ImpressionData;
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InitializationListener;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener;
import com.ironsource.mediationsdk.sdk.SegmentListener;

import java.util.Hashtable;

import org.json.JSONObject;

public class PluginIronSource implements InterfaceAds, PluginListener {
    private static final String TAG = "PluginIronSource";
    /**
     * Static, so every instance and the static consent fields use the context from the most recent
     * constructor call.
     */
    private static Context mContext = null;
    private static Activity mActivity = null;
    private String adUnitId = "";

    /**
     * Result codes passed to AdsWrapper.onAdsResult; the game tells callbacks apart by these
     * numbers, so changing a value breaks its side of the bridge.
     */
    public static int AD_START = 1;
    public static int AD_CLOSED = 2;
    public static int AD_ENDED = 3;
    public static int AD_CLICKED = 4;
    public static int AD_SHOW_FAILED = 5;
    public static int AD_LOAD_FAILED = 6;
    public static int AD_REWARDED = 7;
    public static int AD_SHOW_FAILED_NO_AD = 8;
    public static int AD_Impression = 9;
    public static int AD_OPEN = 10;
    public static int AD_INIT_SUCCESS = 11;
    public static int AD_LOAD_SUCCESS = 0;

    //--------EU cmp-----------------------
    private static boolean mCMPDebugMode = false;
    private static String mCMPDebugId = "";
    private static ConsentInformation mConsentInformation = null;
    /**
     * Consent result codes use the 200 range so they cannot collide with the ad codes on the same
     * onAdsResult channel.
     */
    public static int CMP_INIT_ERROR = 200;
    public static int CMP_REQUEST_SUCCESS = 201;
    public static int CMP_REQUEST_FAILED = 202;
    public static int CMP_REQUEST_ERROR = 203;
    public static int CMP_SHOW_FAILED = 204;

    public static int CMP_SHOW_SUCCESS = 205;
    public static int AD_IN_LOAD_SUCCESS = 100;
    public static int AD_IN_SHOW_SUCCESS = 101; // 信息流广告
    public static int AD_IN_CLOSED = 102;
    public static int AD_IN_CLICKED = 104;
    public static int AD_IN_SHOW_FAILED = 105;
    public static int AD_IN_LOAD_FAILED = 106;
    public static int AD_IN_SHOW_FAILED_NO_AD = 108;
    public static int AD_IN_OPENED = 110;

    //-----------------------------------------------------------------------------------
    private Placement mPlacement = null;


    public void setAdsUnitID(final JSONObject adUnitId) {

    }


    /**
     * The context must be an Activity: the cast throws ClassCastException otherwise, and both the
     * SDK and the consent forms need the activity.
     */
    public PluginIronSource(final Context context) {
        PluginIronSource.mContext = context;
        PluginIronSource.mActivity = (Activity) context;
    }

    /**
     * Does nothing until enableCMP has created mConsentInformation. The outcome arrives later
     * through the two update listeners as CMP_REQUEST_SUCCESS or CMP_REQUEST_FAILED; only an
     * exception thrown synchronously here gives CMP_REQUEST_ERROR.
     */
    public void gatherConsent() {
        if (mConsentInformation != null) {
            try {
                final ConsentRequestParameters params;

                // Debug mode forces EEA geography and registers mCMPDebugId as a test device, so
                // the consent flow can be exercised from outside the EU.
                if (mCMPDebugMode) {
                    // eu代码
                    ConsentDebugSettings debugSettings = new ConsentDebugSettings.Builder(mActivity)
                            .setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
                            .addTestDeviceHashedId(mCMPDebugId)
                            .build();

                    params = new ConsentRequestParameters.Builder()
                            .setConsentDebugSettings(debugSettings)
                            .build();
                } else {
                    params = new ConsentRequestParameters.Builder().build();
                }

                mConsentInformation.requestConsentInfoUpdate(
                        mActivity,
                        params,
                        mOnConsentInfoUpdateSuccessListener,
                        mOnConsentInfoUpdateFailureListener);
            } catch (Exception e) {
                Log.d(TAG, "PD: gatherConsent - failed with exception: " + e.toString());
                handleCMPResult(CMP_REQUEST_ERROR, "CMP_REQUEST_ERROR");
            }
        }
    }

    /**
     * Posted to the main thread because the UMP form shows UI. An exception is only logged and
     * sends no result code; the dismissal outcome comes from mOnConsentFormDismissedListener.
     */
    public void loadAndShowConsentFormIfRequired() {
        if (mConsentInformation != null) {
            PluginWrapper.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        UserMessagingPlatform.loadAndShowConsentFormIfRequired(mActivity, mOnConsentFormDismissedListener);
                    } catch (Exception e) {
                        Log.d(TAG, "PD: showPrivacyOptionsForm - failed with exception: " + e.toString());
                    }
                }
            });
        }
    }

    /**
     * Lets the user reopen consent choices; it is meaningful only when isPrivacyOptionsRequired
     * returns true, and it reports through the same dismissal listener.
     */
    public void showPrivacyOptionsForm() {
        if (mConsentInformation != null) {
            PluginWrapper.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        UserMessagingPlatform.showPrivacyOptionsForm(mActivity, mOnConsentFormDismissedListener);
                    } catch (Exception e) {
                        Log.d(TAG, "PD: showPrivacyOptionsForm - failed with exception: " + e.toString());
                    }
                }
            });
        }
    }

    /**
     * Returns true when consent was never enabled, so ads are not blocked in builds or regions
     * that skip the CMP.
     */
    public boolean canRequestCMPAds() {
        if (mConsentInformation != null) {
            return mConsentInformation.canRequestAds();
        }
        return true;
    }

    public boolean isPrivacyOptionsRequired() {
        if (mConsentInformation != null
                && mConsentInformation.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
            return true;
        }
        return false;
    }

    /**
     * Clearing stored consent is limited to debug mode, so a release configuration can never wipe
     * a user's answer.
     */
    public void resetCMP() {
        if (mConsentInformation != null && mCMPDebugMode) {
            try {
                mConsentInformation.reset();
            } catch (Exception e) {
                Log.d(TAG, "PD: resetCMP - failed with exception: " + e.toString());
            }
        }
    }

    /**
     * Reads Param1 (whether to use consent at all), Param2 (debug mode) and Param3 (test device
     * id), e.g. {"Param1":true,"Param2":false,"Param3":""} enables consent without debug. A
     * missing key throws and reports CMP_INIT_ERROR; because assignments run in order, a failure
     * at Param3 leaves the new debug flag already set.
     */
    public void enableCMP(JSONObject userInfo) {
        try {
            boolean isTFCD = userInfo.getBoolean("Param1");
            mCMPDebugMode = userInfo.getBoolean("Param2");
            mCMPDebugId = userInfo.getString("Param3");
            // When Param1 is false mConsentInformation keeps its earlier value, which starts as
            // null, so the CMP methods above stay no-ops.
            if (isTFCD) {
                mConsentInformation = UserMessagingPlatform.getConsentInformation(mContext);
            }
        } catch (Exception e) {
            Log.d(TAG, "PD: enableCMP - failed with exception: " + e.toString());
            handleCMPResult(CMP_INIT_ERROR, "CMP_INIT_ERROR");
        }
    }

    /**
     * Consent results are posted to the main thread before reaching AdsWrapper, the same as the ad
     * results.
     */
    private void handleCMPResult(final int ret, final String msg) {
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                AdsWrapper.onAdsResult(PluginIronSource.this, ret, msg);
            }
        });
    }

    public ConsentInformation.OnConsentInfoUpdateSuccessListener mOnConsentInfoUpdateSuccessListener = new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
        public void onConsentInfoUpdateSuccess() {
            handleCMPResult(CMP_REQUEST_SUCCESS, "CMP_REQUEST_SUCCESS");
        }
    };

    public ConsentInformation.OnConsentInfoUpdateFailureListener mOnConsentInfoUpdateFailureListener = new ConsentInformation.OnConsentInfoUpdateFailureListener() {
        public void onConsentInfoUpdateFailure(FormError error) {
            // A failure with a null error is neither logged nor reported.
            if (error != null) {
                Log.d(TAG, String.format("PD: onConsentInfoUpdateFailure %s: %s", error.getErrorCode(), error.getMessage()));
                // The message carries only the numeric error code, formatted as a string, for the
                // game to read.
                handleCMPResult(CMP_REQUEST_FAILED, String.format("%s", error.getErrorCode()));
            }
        }
    };

    public ConsentForm.OnConsentFormDismissedListener mOnConsentFormDismissedListener = new ConsentForm.OnConsentFormDismissedListener() {
        public void onConsentFormDismissed(FormError error) {
            // A null error means the form closed normally or no form was needed; both report
            // CMP_SHOW_SUCCESS.
            if (error != null) {
                Log.d(TAG, String.format("PD: onConsentFormDismissed %s: %s", error.getErrorCode(), error.getMessage()));
                handleCMPResult(CMP_SHOW_FAILED, "CMP_SHOW_FAILED");
            } else {
                handleCMPResult(CMP_SHOW_SUCCESS, "CMP_SHOW_SUCCESS");
            }
        }
    };


    /**
     * Param1 is the user id; if it is missing, the current time in milliseconds is used so the id
     * is never empty. A missing Param2 leaves the segment as "", which setSegment ignores.
     */
    public void init(JSONObject loadAdsInfo) {
        String userId = "";
        String segment = "";
        try {
            userId = loadAdsInfo.getString("Param1");
        } catch (Exception e) {
            userId = String.valueOf(System.currentTimeMillis());
        }
        try {
            segment = loadAdsInfo.getString("Param2");
        } catch (Exception e) {

        }
        Log.d(TAG, " init  " + userId + ", " + segment);
        PluginWrapper.addListener(this);

        final String finalUserId = userId;
        final String finalSegmentName = segment;
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Listeners are registered before IronSource.init so callbacks sent during or just
                // after initialization are not lost.
                try {
                    IronSource.setLevelPlayRewardedVideoListener(levelPlayRewardedAdListener);
                    IronSource.setUserId(finalUserId);

                    IronSource.addImpressionDataListener(impressionDataListener);
                    IronSource.setSegmentListener(segmentListener);
                    setSegment(finalSegmentName);

                    // The app key depends on the package name: two specific store package names
                    // pick their own keys, and any other package uses the default.
                    String keyId = "YOUR_IRONSOURCE_APP_KEY";
                    String packageName = mContext.getPackageName();
                    if(packageName != null) {
                        // 亚马逊平台
                        if (packageName.equals("com.example.casino.amazon")) {
                            keyId = "YOUR_AMAZON_APP_KEY";
                        } else if (packageName.equals("com.example.casino.huawei")) { // huawei
                            keyId = "YOUR_HUAWEI_APP_KEY";
                        }
                    }
                    Log.d(TAG, "PluginIronSource init  " + packageName + " :keyId =  " + keyId);
                    // Only the rewarded-video unit is initialized, which is why the interstitial,
                    // banner and internal-ad methods here do nothing.
                    IronSource.init(mActivity, keyId, initializationListener, IronSource.AD_UNIT.REWARDED_VIDEO);
                    // The same app key and user id are reused below for the Ad-Quality SDK, built
                    // from the ASQCBuilder field.
                    IronSource.shouldTrackNetworkState(mActivity, true);

                    //--------------------------ASQConfig--------------------------------


                    ASQCBuilder.setUserId(finalUserId);
                    //set log level
                    ASQCBuilder.setLogLevel(ISAdQualityLogLevel.INFO);
                    ISAdQualityConfig config = ASQCBuilder.build();

                    //init the Ad-Quality SDK
                    IronSourceAdQuality.getInstance().initialize(mActivity, keyId, config);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }



    /**
     * Runs on the main thread and sends eleven AdInfo fields as JSON. If a put throws, the later
     * fields are skipped but the partial JSON is still delivered.
     */
    private void handleAdsResult(final int ret, final AdInfo adInfo) {
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {

                JSONObject jsObj = new JSONObject();
                try {
                    jsObj.put("AdUnit", adInfo.getAdUnit());
                    jsObj.put("AuctionId", adInfo.getAuctionId());
                    jsObj.put("AdNetwork", adInfo.getAdNetwork());
                    jsObj.put("Ab", adInfo.getAb());
                    jsObj.put("Country", adInfo.getCountry());
                    jsObj.put("InstanceId", adInfo.getInstanceId());
                    jsObj.put("InstanceName", adInfo.getInstanceName());
                    jsObj.put("SegmentName", adInfo.getSegmentName());
                    jsObj.put("Revenue", adInfo.getRevenue());
                    jsObj.put("Precision", adInfo.getPrecision());
                    jsObj.put("EncryptedCPM", adInfo.getEncryptedCPM());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                AdsWrapper.onAdsResult(PluginIronSource.this, ret, jsObj.toString());
            }
        });
    }

    public void preLoadAds(String dt) {

    }

    public void loadInterstitialAds() {

    }

    public void preLoadVideoAds(String dt) {

    }

    public void showAds(Hashtable<String, String> adsInfo, int pos) {

    }

    /**
     * An empty string shows the default placement and any other value names a placement. If no
     * video is ready, AD_SHOW_FAILED_NO_AD is sent with an empty message and nothing is shown.
     */
    public void showVideoAds(final String s) {  // 弹出广告
        Log.d(TAG, "showVideoAds: " + s);
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (!IronSource.isRewardedVideoAvailable()) {
                    Log.d(TAG, "callback AD_SHOW_FAILED_NO_AD");
                    AdsWrapper.onAdsResult(PluginIronSource.this, AD_SHOW_FAILED_NO_AD, "");
                } else {
                    if ("".equals(s)) {
                        IronSource.showRewardedVideo();
                    } else {
                        IronSource.showRewardedVideo(s);
                    }
                }
            }
        });

    }

    /**
     * Runs on the calling thread, unlike the show path. For an unknown placement it returns "{}";
     * a placement rewarding 50 "Coins" gives {"rewardName":"Coins","rewardAmount":50}.
     */
    public String getPlacementInfo(String s) {
        JSONObject jsObj = new JSONObject();

        Placement placement = IronSource.getRewardedVideoPlacementInfo(s);
        if (placement != null) {
            String rewardName = placement.getRewardName();
            if (rewardName != null) {
                try {
                    jsObj.put("rewardName", rewardName);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            int rewardAmount = placement.getRewardAmount();
            try {
                jsObj.put("rewardAmount", rewardAmount);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        Log.i(TAG, "dbg getPlacementInfo:" + jsObj.toString());

        return jsObj.toString();
    }


    public void showInternalAds(String size) {

    }

    /**
     * The size argument is ignored; the answer reflects only whether a rewarded video is ready.
     */
    public boolean isVideoAdsLoaded(String size) {
        return IronSource.isRewardedVideoAvailable();
    }

    public boolean isInternalAdsLoaded(String size) {

        return false;
    }

    public void spendPoints(int i) {

    }

    public void queryPoints() {

    }

    public void log(String msg) {

    }

    /**
     * An empty name sets no segment, so the new IronSourceSegment is simply dropped and any
     * earlier segment stays in effect.
     */
    public void setSegment(String segmentName) {
        IronSourceSegment segment = new IronSourceSegment();

        if (!segmentName.isEmpty()) {
            Log.i(TAG, "setSegment - " + segmentName);
            segment.setSegmentName(segmentName);
            IronSource.setSegment(segment);
        }
    }


    public void configDeveloperInfo(Hashtable<String, String> devInfo) {

    }

    @Override
    public void hideAds(Hashtable<String, String> adsInfo) {

    }

    @Override
    public void setDebugMode(boolean debugMode) {

    }

    public String getSDKVersion() {
        return null;
    }

    public String getPluginVersion() {
        return null;
    }

    /**
     * Forwards activity lifecycle to IronSource; the null check covers calls that come before any
     * instance was constructed.
     */
    public void onResume() {
        if (mActivity != null) {
            IronSource.onResume(mActivity);
        }
    }

    public void onPause() {
        if (mActivity != null) {
            IronSource.onPause(mActivity);
        }
    }

    public void onDestroy() {
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void addExtraUserId(String extraUserId) {
    }

    /**
     * Signals readiness with the literal "1"; the game should wait for AD_INIT_SUCCESS before
     * relying on availability checks.
     */
    public InitializationListener initializationListener = new InitializationListener() {
        @Override
        public void onInitializationComplete() {
            PluginWrapper.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    AdsWrapper.onAdsResult(PluginIronSource.this, AD_INIT_SUCCESS, "1");
                }
            });
        }
    };

    /**
     * Maps rewarded-video callbacks to result codes; every callback that carries an AdInfo sends
     * it through handleAdsResult as JSON.
     */
    public LevelPlayRewardedVideoListener levelPlayRewardedAdListener = new LevelPlayRewardedVideoListener() {
        @Override
        public void onAdAvailable(AdInfo adInfo) {
            Log.d(TAG, "callback onAdAvailable");
            handleAdsResult(AD_LOAD_SUCCESS, adInfo);

        }

        // No AdInfo exists here, so the payload is the literal "0" instead of ad JSON.
        @Override
        public void onAdUnavailable() {
            Log.d(TAG, "callback onAdUnavailable");
            PluginWrapper.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    AdsWrapper.onAdsResult(PluginIronSource.this, AD_LOAD_FAILED, "0");
                }
            });
        }

        // Only logged; AD_OPEN is never sent, so the game gets no open event.
        @Override
        public void onAdOpened(AdInfo adInfo) {
            Log.d(TAG, "onRewardedVideoAdOpened");
        }

        @Override
        public void onAdShowFailed(IronSourceError error, AdInfo adInfo) {
            Log.d(TAG, "callback onAdShowFailed");
            handleAdsResult(AD_SHOW_FAILED, adInfo);

        }

        @Override
        public void onAdClicked(Placement placement, AdInfo adInfo) {
            Log.d(TAG, "callback onAdClicked");
            handleAdsResult(AD_CLICKED, adInfo);

        }

        // The rewarded placement is kept until onAdClosed clears it, so it is non-null only
        // between reward and close.
        @Override
        public void onAdRewarded(Placement placement, AdInfo adInfo) {
            mPlacement = placement;
            Log.d(TAG, "callback onAdRewarded");
            handleAdsResult(AD_REWARDED, adInfo);
        }

        @Override
        public void onAdClosed(AdInfo adInfo) {
            if (mPlacement != null) {
                mPlacement = null;
            }
            Log.d(TAG, "callback onAdClosed");
            handleAdsResult(AD_CLOSED, adInfo);
        }
    };


    /**
     * Each impression goes to the game as the SDK's full data JSON and to Adjust as ad revenue.
     * The Adjust call runs on the SDK's callback thread, not the main thread.
     */
    ImpressionDataListener impressionDataListener = new ImpressionDataListener() {
        @Override
        public void onImpressionSuccess(ImpressionData impressionData) {
            JSONObject jsObj = impressionData.getAllData();
            Log.d(TAG, "callback onImpressionSuccess");

            PluginWrapper.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    AdsWrapper.onAdsResult(PluginIronSource.this, AD_Impression, jsObj.toString());
                }
            });

            AdjustAdRevenue adRevenue = new AdjustAdRevenue("ironsource_sdk");
            // Revenue is always tagged as USD, and the source is labelled "ironsource_sdk" so
            // Adjust can attribute it to this mediation.
            adRevenue.setRevenue(impressionData.getRevenue(), "USD");
            adRevenue.setAdRevenueNetwork(impressionData.getAdNetwork());
            adRevenue.setAdRevenueUnit(impressionData.getAdUnit());
            adRevenue.setAdRevenuePlacement(impressionData.getPlacement());
            Adjust.trackAdRevenue(adRevenue);
        }
    };

    /**
     * Built once per instance when the field is initialized; init adds the user id and log level
     * before build. Both init callbacks are empty, so the Ad-Quality SDK's init result never
     * reaches the game.
     */
    ISAdQualityConfig.Builder ASQCBuilder = new ISAdQualityConfig.Builder()
            .setAdQualityInitListener(new ISAdQualityInitListener() {
                @Override
                public void adQualitySdkInitSuccess() {
                }

                @Override
                public void adQualitySdkInitFailed(ISAdQualityInitError error, String description) {
                }
            });

    /**
     * The segment the SDK assigns is only logged, not passed to the game.
     */
    SegmentListener segmentListener = new SegmentListener() {
        @Override
        public void onSegmentReceived(String s) {
            Log.i(TAG, "onSegmentReceived - " + s);
        }
    };
}
