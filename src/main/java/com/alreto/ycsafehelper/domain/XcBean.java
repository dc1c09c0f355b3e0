/*
 * Serializable record with an area, a creation time, a numeric id, a next value, a status code and
 * its text, a type and typeid, and a nested TypeInfoBean. All fields are private and reached only
 * through plain getters and setters. The nested bean carries typename, risk title and detail, and
 * a small image reference. It also implements Serializable, which Java serialization needs in
 * order to write typeInfo along with the outer object.
 */
package com.alreto.ycsafehelper.domain;

import android.os.Parcel;

import java.io.Serializable;

/**
 * 选测实体
 */
public class XcBean implements Serializable{

    private String area;
    private String created_at;
    /**
     * Stored as a long, while typeid is a String.
     */
    private long id;
    private String next;
    /**
     * The int code is kept beside its text form in status_cn. Nothing here keeps the two in step.
     */
    private int status;
    private String status_cn;
    private int type;
    private TypeInfoBean typeInfo;
    private String typeid;

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNext() {
        return next;
    }

    public void setNext(String next) {
        this.next = next;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getStatus_cn() {
        return status_cn;
    }

    public void setStatus_cn(String status_cn) {
        this.status_cn = status_cn;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public TypeInfoBean getTypeInfo() {
        return typeInfo;
    }

    public void setTypeInfo(TypeInfoBean typeInfo) {
        this.typeInfo = typeInfo;
    }

    public String getTypeid() {
        return typeid;
    }

    public void setTypeid(String typeid) {
        this.typeid = typeid;
    }

    /**
     * Static, so instances can be created and deserialized without an enclosing XcBean.
     */
    public static class TypeInfoBean implements Serializable{

        private String typename;
        private String riskdetail;
        private String risktitle;
        private String smallimage;

        public String getTypename() {
            return typename;
        }

        public void setTypename(String typename) {
            this.typename = typename;
        }

        public String getRiskdetail() {
            return riskdetail;
        }

        public void setRiskdetail(String riskdetail) {
            this.riskdetail = riskdetail;
        }

        public String getRisktitle() {
            return risktitle;
        }

        public void setRisktitle(String risktitle) {
            this.risktitle = risktitle;
        }

        public String getSmallimage() {
            return smallimage;
        }

        public void setSmallimage(String smallimage) {
            this.smallimage = smallimage;
        }

        /**
         * Reads typename, riskdetail, risktitle and smallimage in that fixed order. Whatever wrote
         * the Parcel must use the same order, or the values land in the wrong fields.
         */
        protected TypeInfoBean(Parcel in) {
            typename = in.readString();
            riskdetail = in.readString();
            risktitle = in.readString();
            smallimage = in.readString();
        }

        /**
         * Declaring the Parcel constructor removes Java's implicit no-arg constructor, so this one
         * is needed for plain creation. It leaves all four fields null.
         */
        public TypeInfoBean() {

        }
    }
}
