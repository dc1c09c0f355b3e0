/*
 * Reply wrapper carrying msg, result and a list of DataListBean rows, where each row describes one
 * risk item by id, title, creation time, thumbnail, status code and status text. Both classes keep
 * private fields behind getters and setters and, unlike most classes here, neither is
 * Serializable.
 */
package com.alreto.ycsafehelper.domain;

import java.util.List;

public class MessageBean {


    private String msg;
    private String result;
    /**
     * Null until setDataList runs, so code looping over getDataList has to handle null.
     */
    private List<DataListBean> dataList;

    public List<DataListBean> getDataList() {
        return dataList;
    }

    public String getMsg() {
        return msg;
    }

    public String getResult() {
        return result;
    }

    public void setDataList(List<DataListBean> dataList) {
        this.dataList = dataList;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setResult(String result) {
        this.result = result;
    }

    /**
     * Static nested class, so rows can be built without an outer MessageBean instance.
     */
    public static class DataListBean {

        private String CREATETIME;
        private String RECTIFYUSERID;
        /**
         * A primitive long, so it reads 0 rather than null before it is set.
         */
        private long RISKID;
        private String SMALLIMAGE;
        /**
         * Stored as int, while getSTATUS returns long: the value is widened on read, and because
         * setSTATUS takes an int, it always stays within int range.
         */
        private int STATUS;
        private String STATUS_CN;
        private String TITLE;

        public String getCREATETIME() {
            return CREATETIME;
        }

        public String getRECTIFYUSERID() {
            return RECTIFYUSERID;
        }

        public long getRISKID() {
            return RISKID;
        }

        public String getSMALLIMAGE() {
            return SMALLIMAGE;
        }

        public long getSTATUS() {
            return STATUS;
        }

        public String getSTATUS_CN() {
            return STATUS_CN;
        }

        public String getTITLE() {
            return TITLE;
        }

        /**
         * The setters take lower-case parameter names but write the upper-case fields through
         * this.
         */
        public void setCREATETIME(String createtime) {
            this.CREATETIME = createtime;
        }

        public void setRECTIFYUSERID(String rectifyuserid) {
            this.RECTIFYUSERID = rectifyuserid;
        }

        public void setRISKID(long riskid) {
            this.RISKID = riskid;
        }

        public void setSMALLIMAGE(String smallimage) {
            this.SMALLIMAGE = smallimage;
        }

        public void setSTATUS(int status) {
            this.STATUS = status;
        }

        public void setSTATUS_CN(String statusCn) {
            this.STATUS_CN = statusCn;
        }

        public void setTITLE(String title) {
            this.TITLE = title;
        }
    }
}
