package com.nortaria.timetrackerlite.nortaria.attachments;

/**
 * What an attachment belongs to. The ordinal of Kind is stored in the kind column of the
 * attachments table, and the owner's row id in aID.
 */
public class AttachmentTarget {

    public enum Kind {
        Project
    }
}
