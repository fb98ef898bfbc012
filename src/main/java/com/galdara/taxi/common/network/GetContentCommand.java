/*
 * Downloads the raw bytes at a relative URL through the cached GET, with the URL serving as its
 * own cache key.
 */
package com.galdara.taxi.common.network;

import android.content.Context;

public class GetContentCommand extends NetworkCommand<byte[]> {
    public String relativeUrl;

    public GetContentCommand(String relativeUrl) {
        // Drops one leading slash, since the path template already begins with one: "/img/a.png"
        // becomes "img/a.png".
        this.relativeUrl = relativeUrl.substring(relativeUrl.startsWith("/") ? 1 : 0);
    }

    @Override
    public Class<byte[]> getResultType() {
        return byte[].class;
    }

    @Override
    protected byte[] doRequest(Context context) {
        return responseToBytes(getService(DefaultNetworkService.class).getCached(relativeUrl, relativeUrl));
    }
}
