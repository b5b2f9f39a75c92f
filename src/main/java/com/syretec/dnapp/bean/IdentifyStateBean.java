/*
 * Wraps the audit record: its status, the failure reason, and the submitted papers as
 * IdentifyBean.Data.
 */
package com.syretec.dnapp.bean;

/**
 * The reply of getAuditInfo: the teacher verification the user applied for.
 */
public class IdentifyStateBean {
    public String flag;
    public AuditInfo auditInfo;

    /**
     * data is null until the user has applied; reviewStatus is "audit", "auditFailed" or
     * "auditSuccess", and authReason tells why a review failed.
     */
    public static class AuditInfo {
        public IdentifyBean.Data data;
        public String reviewStatus;
        public String authReason;
    }
}
