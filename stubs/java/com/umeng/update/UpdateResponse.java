// Stand-in for the Umeng update SDK's UpdateResponse: the version found by a check.
package com.umeng.update;

public class UpdateResponse {
    public String version;
}
