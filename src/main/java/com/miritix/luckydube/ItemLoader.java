package com.miritix.luckydube;

class ItemLoader {
    /**
     * A load ends in either onLoaded or onError, which gets a message and a code.
     */
    interface LoadListener {
        void onLoaded(LoadResult result);

        void onError(String message, int errorCode);
    }
}
