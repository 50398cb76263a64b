package com.syrivan.skitudelibrary.Utils;

/**
 * EventBus events of the upload queue.
 */
public class UploadEvents {

    public static class SendThreadPoolSize {
        int threadPoolSize;

        public SendThreadPoolSize(int threadPoolSize) {
            this.threadPoolSize = threadPoolSize;
        }

        public int getThreadPoolSize() {
            return threadPoolSize;
        }
    }
}
