// Stand-in for Fyber's InneractiveErrorCode (SDK not served).
package com.fyber.inneractive.sdk.external;

public enum InneractiveErrorCode { NO_FILL }
