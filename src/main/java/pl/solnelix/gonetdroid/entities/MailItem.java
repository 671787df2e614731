/*
 * Immutable holder of six values describing one mail item, all set once in the constructor and
 * only read back through getters.
 */
package pl.solnelix.gonetdroid.entities;

public class MailItem {

    private final int mailboxId;
    private final String uidl;
    private final int number;
    private final String mailbox;
    private final String subject;
    private final String msgId;

    /**
     * Values are stored as given, with no null or range checks.
     */
    public MailItem(int mailboxId, String uidl, int number, String mailbox, String subject, String msgId) {
        this.mailboxId = mailboxId;
        this.uidl = uidl;
        this.number = number;
        this.mailbox = mailbox;
        this.subject = subject;
        this.msgId = msgId;
    }

    public int getMailboxId() {
        return mailboxId;
    }

    public String getUidl() {
        return uidl;
    }

    public int getNumber() {
        return number;
    }

    public String getMailbox() {
        return mailbox;
    }

    public String getSubject() {
        return subject;
    }

    public String getMsgId() {
        return msgId;
    }
}
