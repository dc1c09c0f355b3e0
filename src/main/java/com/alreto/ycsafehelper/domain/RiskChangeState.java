/*
 * Snapshot of a risk's progress. The top level holds the title, detail, image paths and status
 * text, plus one nested bean per stage (create, report, assign, process, rectify and confirm),
 * each recording who acted, when, and in some stages a remark. Every class here is Serializable,
 * so a stage bean that stopped being Serializable would make writing the outer object fail with
 * NotSerializableException. Every top-level reference starts null and lid starts at 0, while most
 * nested strings start empty.
 */
package com.alreto.ycsafehelper.domain;

import java.io.Serializable;

public class RiskChangeState implements Serializable
{
    /**
     * Each stage bean stays null until its setter runs, so calling getAssign().getAssignname() on
     * a fresh instance throws NullPointerException.
     */
    private AssignBean assign;
    private CreateBean create;
    private String image;
    /**
     * A primitive long that reads 0 before it is set, whereas Risk declares lid as a String.
     */
    private long lid;
    private String next;
    private ProcessBean process;
    private QrrBean qrr;
    /**
     * Same name as Risk.qymc, so values can be copied across field for field.
     */
    private String qymc;
    private RectifyBean rectify;
    private ReportBean report;
    /**
     * Camel-cased here but written riskaddday in Risk, so name-based mapping has to use each exact
     * spelling.
     */
    private String riskAddDay;
    private String riskdetail;
    private String risktitle;
    /**
     * Held beside image as a separate path; neither string is checked.
     */
    private String smallimage;
    private String status_cn;
    private String userid;

    /**
     * Returns the stored reference as is, with no copy, so changes made through it show in this
     * object; returns null if never set.
     */
    public AssignBean getAssign()
    {
        return this.assign;
    }

    public CreateBean getCreate()
    {
        return this.create;
    }

    public String getImage()
    {
        return this.image;
    }

    /**
     * Returns 0 when never set, which cannot be told apart from a real id of 0.
     */
    public long getLid()
    {
        return this.lid;
    }

    public String getNext()
    {
        return this.next;
    }

    /**
     * Like every stage getter here, returns null until the matching setter has run.
     */
    public ProcessBean getProcess()
    {
        return this.process;
    }


    public QrrBean getQrr()
    {
        return this.qrr;
    }

    public String getQymc()
    {
        return this.qymc;
    }

    public RectifyBean getRectify()
    {
        return this.rectify;
    }

    public ReportBean getReport()
    {
        return this.report;
    }

    public String getRiskAddDay()
    {
        return this.riskAddDay;
    }

    public String getRiskdetail()
    {
        return this.riskdetail;
    }

    public String getRisktitle()
    {
        return this.risktitle;
    }

    public String getSmallimage()
    {
        return this.smallimage;
    }

    /**
     * Returns the stored status text unchanged; nothing here derives it from another field.
     */
    public String getStatus_cn()
    {
        return this.status_cn;
    }


    public String getUserid()
    {
        return this.userid;
    }

    /**
     * Stores the given bean without copying, so the caller and this object share it; passing null
     * clears the stage.
     */
    public void setAssign(AssignBean assign)
    {
        this.assign = assign;
    }

    public void setCreate(CreateBean create)
    {
        this.create = create;
    }

    public void setImage(String image)
    {
        this.image = image;
    }

    /**
     * Accepts any long, including 0 and negative values.
     */
    public void setLid(long lid)
    {
        this.lid = lid;
    }

    public void setNext(String next)
    {
        this.next = next;
    }

    public void setProcess(ProcessBean process)
    {
        this.process = process;
    }


    public void setQrr(QrrBean qrr)
    {
        this.qrr = qrr;
    }

    public void setQymc(String qymc)
    {
        this.qymc = qymc;
    }

    /**
     * Shares the given rectify bean, so later edits made through either reference are seen by
     * both.
     */
    public void setRectify(RectifyBean rectify)
    {
        this.rectify = rectify;
    }

    public void setReport(ReportBean report)
    {
        this.report = report;
    }

    public void setRiskAddDay(String riskAddDay)
    {
        this.riskAddDay = riskAddDay;
    }

    public void setRiskdetail(String riskdetail)
    {
        this.riskdetail = riskdetail;
    }

    public void setRisktitle(String risktitle)
    {
        this.risktitle = risktitle;
    }

    public void setSmallimage(String smallimage)
    {
        this.smallimage = smallimage;
    }

    public void setStatus_cn(String statusCn)
    {
        this.status_cn = statusCn;
    }


    public void setUserid(String userid)
    {
        this.userid = userid;
    }


    /**
     * Confirmation stage holding an id, a time and a name, each starting empty; these mirror
     * Risk's qrrid, qrrtime and qrrname.
     */
    public static class QrrBean implements Serializable
    {

        private String qrrid = "";
        private String qrrtime = "";
        private String qrrname = "";

        /**
         * Never null unless null is passed to the matching setter, because the field starts as "".
         */
        public String getQrrid()
        {
            return this.qrrid;
        }

        public String getQrrname()
        {
            return this.qrrname;
        }

        public String getQrrtime()
        {
            return this.qrrtime;
        }

        public void setQrrid(String qrrid)
        {
            this.qrrid = qrrid;
        }

        public void setQrrname(String qrrname)
        {
            this.qrrname = qrrname;
        }

        public void setQrrtime(String qrrtime)
        {
            this.qrrtime = qrrtime;
        }
    }

    /**
     * Processing stage using the same id, time and name triple as QrrBean, each defaulting to
     * empty.
     */
    public static class ProcessBean implements Serializable
    {

        private String processid = "";
        private String processtime = "";
        private String processname = "";

        public String getProcessid()
        {
            return this.processid;
        }

        public String getProcessname()
        {
            return this.processname;
        }

        public String getProcesstime()
        {
            return this.processtime;
        }

        public void setProcessid(String processid)
        {
            this.processid = processid;
        }

        public void setProcessname(String processname)
        {
            this.processname = processname;
        }

        public void setProcesstime(String processtime)
        {
            this.processtime = processtime;
        }
    }

    /**
     * Report stage that adds a remark to the id, name and time triple. All four start empty, and
     * reportname, reporttime and reportRemark line up with the same-named fields in Risk.
     */
    public static class ReportBean implements Serializable
    {

        private String reportid = "";
        private String reportname = "";
        private String reporttime = "";
        private String reportRemark = "";

        /**
         * Returns "" rather than null unless null was set explicitly.
         */
        public String getReportRemark() {
            return reportRemark;
        }

        public String getReportid()
        {
            return this.reportid;
        }

        public String getReportname()
        {
            return this.reportname;
        }

        public String getReporttime()
        {
            return this.reporttime;
        }

        public void setReportRemark(String reportRemark) {
            this.reportRemark = reportRemark;
        }

        public void setReportid(String reportid)
        {
            this.reportid = reportid;
        }

        public void setReportname(String reportname)
        {
            this.reportname = reportname;
        }

        public void setReporttime(String reporttime)
        {
            this.reporttime = reporttime;
        }
    }

    /**
     * Assign stage with a name, a time, an id and a remark, all empty by default; assigntime
     * matches Risk.assigntime.
     */
    public static class AssignBean implements Serializable
    {
        private String assignname = "";
        private String assigntime = "";
        private String assignid = "";
        private String assignRemark = "";

        /**
         * Starts as "", so an unassigned stage reads as an empty remark rather than null.
         */
        public String getAssignRemark() {
            return assignRemark;
        }

        public String getAssignid()
        {
            return this.assignid;
        }

        public String getAssignname()
        {
            return this.assignname;
        }

        public String getAssigntime()
        {
            return this.assigntime;
        }

        public void setAssignRemark(String assignRemark) {
            this.assignRemark = assignRemark;
        }

        public void setAssignid(String assignid)
        {
            this.assignid = assignid;
        }

        public void setAssignname(String assignname)
        {
            this.assignname = assignname;
        }

        public void setAssigntime(String assigntime)
        {
            this.assigntime = assigntime;
        }
    }

    /**
     * Creation stage whose three fields have no initializer, so unlike the other stage beans its
     * getters return null until set.
     */
    public static class CreateBean implements Serializable
    {

        private String createid;
        private String createname;
        private String createtime;

        /**
         * May return null, unlike the getters of the other stage beans.
         */
        public String getCreateid()
        {
            return this.createid;
        }

        public String getCreatename()
        {
            return this.createname;
        }

        public String getCreatetime()
        {
            return this.createtime;
        }

        public void setCreateid(String createid)
        {
            this.createid = createid;
        }

        public void setCreatename(String createname)
        {
            this.createname = createname;
        }

        public void setCreatetime(String createtime)
        {
            this.createtime = createtime;
        }


    }

    /**
     * Rectify stage holding a user id, a person, an image, a time and a remark, all empty by
     * default. The person field is spelled rectifypeople here but rectifyPeople in Risk, so code
     * copying between the two must use each exact name.
     */
    public static class RectifyBean implements Serializable
    {

        private String rectifyuserid = "";
        private String rectifypeople = "";
        /**
         * A single string; this class does not split or parse it.
         */
        private String rectifyImg = "";
        private String rectifytime = "";
        private String rectifyRemark = "";

        /**
         * Returns the stored image string unchanged, "" by default.
         */
        public String getRectifyImg() {
            return rectifyImg;
        }

        public String getRectifyRemark() {
            return rectifyRemark;
        }

        public String getRectifypeople()
        {
            return this.rectifypeople;
        }

        public String getRectifytime()
        {
            return this.rectifytime;
        }

        /**
         * Counterpart of Risk.rectifyuserid, spelled the same way in both classes.
         */
        public String getRectifyuserid()
        {
            return this.rectifyuserid;
        }

        public void setRectifyImg(String rectifyImg) {
            this.rectifyImg = rectifyImg;
        }

        public void setRectifyRemark(String rectifyRemark) {
            this.rectifyRemark = rectifyRemark;
        }

        public void setRectifypeople(String rectifypeople)
        {
            this.rectifypeople = rectifypeople;
        }

        public void setRectifytime(String rectifytime)
        {
            this.rectifytime = rectifytime;
        }

        /**
         * Stores the value as given; no check ties it to rectifypeople.
         */
        public void setRectifyuserid(String rectifyuserid)
        {
            this.rectifyuserid = rectifyuserid;
        }
    }
}
