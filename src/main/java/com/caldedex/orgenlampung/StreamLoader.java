package com.caldedex.orgenlampung;

// SKELETON: to be written (issue 7)
public class StreamLoader {
    public interface LoadListener {
        void onLoaded(StreamResult result);

        void onStatus(String message, int status);
    }
}
