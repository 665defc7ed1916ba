/*
 * Holds one approval field's settings, which SignupLogic.cleanFields reads to trim, check and keep
 * applicant input by id, label, type, required flag and length limit.
 */
package com.example.passmaker.web;

/** One of the extra information fields a web applicant can be asked when the
 * application is queued for admin approval. */
public final class ApprovalField {
  public final String id;
  public final String label;
  public final String type;
  public final boolean required;
  public final int maxLength;

  public ApprovalField(String id, String label, String type, boolean required, int maxLength) {
    this.id = id; this.label = label; this.type = type; this.required = required; this.maxLength = maxLength;
  }
}
