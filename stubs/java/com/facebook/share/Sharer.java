// Stand-in for the Facebook SDK's Sharer: holds the Result a share dialog reports.
package com.facebook.share;

public interface Sharer {

    final class Result {

        private final String mPostId;

        public Result(String postId) {
            mPostId = postId;
        }

        @Override
        public String toString() {
            return "Shared post " + mPostId;
        }
    }
}
