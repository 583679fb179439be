// Stand-in for the Facebook SDK's GameRequestContent (the real one is not served here).
package com.facebook.share.model;

import java.util.List;

public final class GameRequestContent {

    private final String mTitle;
    private final String mMessage;
    private final List<String> mRecipients;

    private GameRequestContent(Builder builder) {
        mTitle = builder.mTitle;
        mMessage = builder.mMessage;
        mRecipients = builder.mRecipients;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getMessage() {
        return mMessage;
    }

    public List<String> getRecipients() {
        return mRecipients;
    }

    public static class Builder {

        private String mTitle;
        private String mMessage;
        private List<String> mRecipients;

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setMessage(String message) {
            mMessage = message;
            return this;
        }

        public Builder setRecipients(List<String> recipients) {
            mRecipients = recipients;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}
