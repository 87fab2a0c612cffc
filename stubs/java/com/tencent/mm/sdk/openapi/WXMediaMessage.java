// Stand-in for the WeChat SDK's shared message: a web page with title, text and thumbnail.
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {
    public String title;
    public String description;
    public byte[] thumbData;
    public WXWebpageObject mediaObject;

    /**
     * Takes only a web page object, where the real WeChat SDK's constructor takes any
     * IMediaObject.
     */
    public WXMediaMessage(WXWebpageObject object) {
        mediaObject = object;
    }
}
