/*
 * Holds one job of the stored inReach outbound queue as final fields set only in the constructor,
 * so a job cannot be changed after it is built and a different attempt count or text needs a new
 * instance.
 */
package com.ralrotro.app;

/** One job of the stored inReach outbound queue. */
final class InReachStoredOutboundJob {
    final String jobId;
    final String recipientAddress;
    final String recipientPhone;
    final String text;
    final String messageId;
    final boolean group;
    final boolean userMessage;
    final int attempts;
    final long createdAt;

    InReachStoredOutboundJob(String jobId, String recipientAddress, String recipientPhone, String text,
                             String messageId, boolean group, boolean userMessage, int attempts, long createdAt) {
        this.jobId = jobId;
        this.recipientAddress = recipientAddress;
        this.recipientPhone = recipientPhone;
        this.text = text;
        this.messageId = messageId;
        this.group = group;
        this.userMessage = userMessage;
        this.attempts = attempts;
        this.createdAt = createdAt;
    }
}
