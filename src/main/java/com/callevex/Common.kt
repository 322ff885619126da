/*
 * Holds top-level compile-time constants: a log tag, a time span in milliseconds, and identifier
 * strings named per ad network and screen placement. Some Fyber placements have premium,
 * pre-premium and tier variants. Other files read them by name, and KiwiApp passes FLURRY_APP_ID
 * to Flurry at startup.
 */
package com.callevex

const val AD_TAG = "ADS_LIME"
/**
 * 1000 ms × 60 × 60 × 24 gives 86,400,000 milliseconds, one full day, so it should only be
 * compared against millisecond timestamps or differences.
 */
const val INTERSTITIAL_FREE_TIME = 1000 * 60 * 60 * 24 //24 hour by default

const val APPLOVIN_FOLDERS_BANNER_ID = ""

const val FYBER_APP_ID: String = ""
const val FYBER_FOLDERS_BANNER_ID = ""
const val FYBER_FOLDERS_BANNER_PREMIUM_ID = ""
const val FYBER_FOLDERS_BANNER_PRE_PREMIUM_ID = ""
const val FYBER_FOLDERS_BANNER_TIER_2_ID = ""
const val FYBER_FOLDERS_BANNER_TIER_3_ID = ""
const val FYBER_PLAYER_PAUSE_BANNER_ID = ""
const val FYBER_PLAYER_PAUSE_BANNER_PREMIUM_ID = ""
const val FYBER_PLAYER_PAUSE_BANNER_PRE_PREMIUM_ID = ""
const val FYBER_PLAYER_PAUSE_BANNER_TIER_2_ID = ""
const val FYBER_PLAYER_PAUSE_BANNER_TIER_3_ID = ""

const val FYBER_FOLDERS_BUTTON_ID = ""
const val FYBER_FOLDERS_BUTTON_TIER_2_ID = ""
const val FYBER_FOLDERS_BUTTON_TIER_3_ID = ""
const val FYBER_PLAYER_OPENNING_INTER_ID = ""
const val FYBER_PLAYER_OPENNING_INTER_PREMIUM_ID = ""
const val FYBER_PLAYER_OPENNING_INTER_PRE_PREMIUM_ID = ""
const val FYBER_PLAYER_OPENNING_TIER_2_INTER_ID = ""
const val FYBER_PLAYER_OPENNING_TIER_3_INTER_ID = ""


const val APPLOVIN_PLAYER_PAUSE_BANNER_ID = ""
const val APPLOVIN_FOLDERS_BUTTON_ID = ""
const val APPLOVIN_PLAYER_OPENNING_INTER_ID = ""

const val VUNGLE_FOLDERS_BANNER_ID = ""
const val VUNGLE_PLAYER_PAUSE_BANNER_ID = ""
const val VUNGLE_FOLDERS_BUTTON_ID = ""
const val VUNGLE_PLAYER_OPENNING_INTER_ID = ""
const val VUNGLE_APP_ID = ""


const val ADMOB_PLAYER_PAUSE_NATIVE_ID = ""
const val ADMOB_FOLDERS_BANNER_ID = ""
const val ADMOB_FOLDERS_BUTTON_ID = ""
const val ADMOB_PLAYER_OPENNING_INTER_ID = ""

/**
 * Read by KiwiApp.onCreate, which passes it to FlurryAgent.Builder().build.
 */
const val FLURRY_APP_ID = "YOUR_FLURRY_APP_ID"
