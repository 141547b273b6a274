package com.zaldara.smart.constant

/**
 * Host and port used together for the TCP connection.
 */
const val TCP_HOST = "192.168.31.154"
const val TCP_PORT = 8080
/**
 * Distinct request codes let a scan result be routed to the lock or MAC handler.
 */
const val BARCODE_REQUEST_CODE_LOCK = 10000
const val BARCODE_REQUEST_CODE_MAC = 10001
const val PHOTO_USER_HEAD_IMG = "/smart/user_head.jpg"
/**
 * These strings are storage keys, not values; renaming one orphans previously saved data.
 */
const val USER_NAME = "USER_NAME"
const val USER_PASSWORD = "USER_PASSWORD"
const val USER_ID = "USER_ID"
const val TOKEN = "TOKEN"
/**
 * Must match the provider authority declared for the FileProvider.
 */
const val AUTHORITY = "com.zaldara.smart.fileprovider"

/**
 * Command codes are four-character zero-padded strings, so they compare as text.
 */
const val CMD0 = "0000"
const val CMD1 = "0001"
const val CMD2 = "0002"
const val CMD10 = "0010"
const val CMD11 = "0011"
const val CMD12 = "0012"
const val CMD13 = "0013"
const val CMD14 = "0014"
const val CMD15 = "0015"
const val CMD20 = "0020"
const val CMD21 = "0021"
const val CMD22 = "0022"
const val CMD23 = "0023"
const val CMD24 = "0024"
const val CMD25 = "0025"
const val CMD32 = "0032"
const val CMD33 = "0033"
const val CMD34 = "0034"
const val CMD35 = "0035"
const val CMD40 = "0040"
const val CMD41 = "0041"
const val CMD42 = "0042"
const val CMD43 = "0043"
const val CMD44 = "0044"
const val CMD45 = "0045"
const val CMD50 = "0050"
const val CMD51 = "0051"
const val CMD54 = "0054"
const val CMD1013 = "1013"
const val CMD1014 = "1014"
const val ISPRO = "ISPRO"
const val MOD = "0001"
const val SIGN_STR = "SIGN_SECRET_PLACEHOLDER"
/**
 * Scheme (HTTPS), host and port of the app's server; each request adds its own path. The system property
 * "smart.server" points it at another server (the tests and the start use a stand-in on this machine, which
 * res/xml/network_security_config.xml lets the app reach over plain HTTP on 127.0.0.1 alone).
 */
val SERVER: String get() = System.getProperty("smart.server") ?: "https://203.0.113.10:8090"
