package com.almevo.dytool.Bean;

/**
 * The parse service's answer: the video's id and, in data, the addresses of its video, music and
 * cover.
 */
public class DouYinBean {

    private String videoID;
    private DataBean data;

    public String getVideoID() {
        return videoID;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private String videoURL;
        private String musicURL;
        private String coverURL;

        public String getVideoURL() {
            return videoURL;
        }

        public String getMusicURL() {
            return musicURL;
        }

        public String getCoverURL() {
            return coverURL;
        }
    }
}
