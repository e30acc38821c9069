// Stand-in for the old WeChat SDK (sign-in and billing service): not WeChat's code; WeChat is
// not on this machine, so it sends and pays nothing.
package com.tencent.mm.sdk.modelmsg;

/**
 * Implements no IMediaObject and lacks fileData, unlike WeChat's.
 */
public class WXAppExtendObject {
    public String extInfo;
    public String filePath;
}
