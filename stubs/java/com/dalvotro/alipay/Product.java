// Stand-in for the Alipay wrapper's order bean: the product read from the vendor page's URL.
package com.dalvotro.alipay;

public class Product {

    private String mOutTradeNum;
    private String mSubject;
    private String mBody;
    private String mPrice;
    private String mNotifyUrl;

    public String getOutTradeNum() {
        return mOutTradeNum;
    }

    public void setOutTradeNum(String outTradeNum) {
        mOutTradeNum = outTradeNum;
    }

    public String getSubject() {
        return mSubject;
    }

    public void setSubject(String subject) {
        mSubject = subject;
    }

    public String getBody() {
        return mBody;
    }

    public void setBody(String body) {
        mBody = body;
    }

    public String getPrice() {
        return mPrice;
    }

    public void setPrice(String price) {
        mPrice = price;
    }

    public String getNotifyUrl() {
        return mNotifyUrl;
    }

    public void setNotifyUrl(String notifyUrl) {
        mNotifyUrl = notifyUrl;
    }
}
